package cn.velvevo.calendar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

import java.io.ByteArrayOutputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowRecordingWebView.class})
public class ObservationExportTest {
    /** A 1×1 PNG. */
    private static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg==";

    private static String export(Page page, String base64) throws Exception {
        return page.post("ObservationExport", "exportImage", new JSONObject().put("base64", base64).put("mime", "image/png").put("filename", "chart"));
    }

    /** Idles until the save-document picker is started. */
    private static ShadowActivity.IntentForResult picker(Page page) {
        ShadowActivity.IntentForResult started = null;
        for (int i = 0; i < 500 && started == null; i++) {
            page.idle();
            started = shadowOf(page.activity).getNextStartedActivityForResult();
        }
        return started;
    }

    @Test
    public void pngIsCopiedIntoTheChosenDocument() throws Exception {
        Page page = new Page();
        String saving = export(page, PNG);
        ShadowActivity.IntentForResult started = picker(page);
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, started.intent.getAction());
        assertEquals("image/png", started.intent.getType());
        assertEquals("chart.png", started.intent.getStringExtra(Intent.EXTRA_TITLE));

        Uri document = Uri.parse("content://documents/chart.png");
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        shadowOf(page.activity.getContentResolver()).registerOutputStream(document, written);
        shadowOf(page.activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(document));
        JSONObject saved = page.await(saving, 10_000).getJSONObject("data");
        assertTrue(saved.getBoolean("saved"));
        assertFalse(saved.getBoolean("cancelled"));
        assertEquals("document", saved.getString("method"));
        assertArrayEquals(Base64.decode(PNG, Base64.NO_WRAP), written.toByteArray());

        String cancelling = export(page, PNG);
        shadowOf(page.activity).receiveResult(picker(page).intent, Activity.RESULT_CANCELED, null);
        JSONObject cancelled = page.await(cancelling, 10_000).getJSONObject("data");
        assertFalse(cancelled.getBoolean("saved"));
        assertTrue(cancelled.getBoolean("cancelled"));

        JSONObject refused = page.await(export(page, Base64.encodeToString("not a png image".getBytes(), Base64.NO_WRAP)), 10_000);
        assertEquals("INVALID_IMAGE", refused.getJSONObject("error").getString("code"));
        assertNull(shadowOf(page.activity).getNextStartedActivityForResult());
    }
}
