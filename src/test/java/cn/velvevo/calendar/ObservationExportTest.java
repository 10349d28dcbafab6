/*
 * Drives ObservationExport through a page started under Robolectric, with the system document
 * picker played by DocumentPicker or handled by hand. The tests check four things: PNG bytes are
 * written to the chosen document, cancelling is reported, non-PNG or oversized data is rejected,
 * and file names are cleaned. They also check that a second export is refused while one is open
 * and that a non-document result fails.
 */
package cn.velvevo.calendar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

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

    /** Exports as the page does, the user at the picker acting as the line says; the answer. */
    private static JSONObject export(Page page, String base64, JSONObject line) throws Exception {
        // Posts the export request and keeps its callback id so the answer can be matched.
        String id = page.post("ObservationExport", "exportImage", new JSONObject().put("base64", base64).put("mime", "image/png").put("filename", "export-test"));
        JSONObject answer = null;
        for (int i = 0; i < 500 && answer == null; i++) {
            new DocumentPicker().waiting(page, line);
            answer = page.await(id, 10);
        }
        return answer;
    }

    @Test
    public void pngIsCopiedIntoTheChosenDocument() throws Exception {
        Page page = new Page();
        File document = new File(DocumentPicker.FOLDER, "export-test.png");
        // Removing any earlier copy means that matching bytes can only come from this export.
        document.delete();
        JSONObject saved = export(page, PNG, new JSONObject()).getJSONObject("data");
        assertTrue(saved.getBoolean("saved"));
        assertFalse(saved.getBoolean("cancelled"));
        assertEquals("document", saved.getString("method"));
        // The document must hold exactly the decoded input bytes.
        assertArrayEquals(Base64.decode(PNG, Base64.NO_WRAP), Files.readAllBytes(document.toPath()));

        JSONObject cancelled = export(page, PNG, new JSONObject().put("picker", "cancel")).getJSONObject("data");
        assertFalse(cancelled.getBoolean("saved"));
        assertTrue(cancelled.getBoolean("cancelled"));

        String notPng = Base64.encodeToString("not a png image".getBytes(), Base64.NO_WRAP);
        assertEquals("INVALID_IMAGE", export(page, notPng, new JSONObject()).getJSONObject("error").getString("code"));
    }

    private static String code(JSONObject answer) throws Exception {
        return answer.getJSONObject("error").getString("code");
    }

    @Test
    public void namesAreCleanedOneExportRunsAtATimeAndOnlyDocumentsAreWritten() throws Exception {
        Page page = new Page();
        // The name mixes a parent path, non-ASCII letters, a colon and an upper-case extension.
        String first = page.post("ObservationExport", "exportImage", new JSONObject().put("base64", PNG).put("mime", "image/png").put("filename", "../星图:1.PNG"));
        ShadowActivity.IntentForResult picker = null;
        // Idles until the picker intent is started, for at most 500 passes.
        for (int i = 0; i < 500 && picker == null; i++) {
            page.idle();
            picker = shadowOf(page.activity).getNextStartedActivityForResult();
        }
        // Both "../" and ":" come out as a single "-", and the extension is lower-cased.
        assertEquals("-星图-1.png", picker.intent.getStringExtra(Intent.EXTRA_TITLE));
        // The first export is still waiting at the picker, so a second one is refused.
        assertEquals("EXPORT_BUSY", code(page.await(page.post("ObservationExport", "exportImage", new JSONObject().put("base64", PNG).put("mime", "image/png")), 10_000)));

        // The picker hands back a file path, not a document.
        shadowOf(page.activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(DocumentPicker.FOLDER, "x.png"))));
        assertEquals("EXPORT_FAILED", code(page.await(first, 10_000)));

        // A PNG header declaring a 20001-pixel-wide image is refused before the picker opens.
        byte[] huge = Arrays.copyOf(Base64.decode(PNG, Base64.NO_WRAP), 33);
        huge[18] = 0x4e;
        huge[19] = 0x21;
        assertEquals("INVALID_IMAGE", code(export(page, Base64.encodeToString(huge, Base64.NO_WRAP), new JSONObject())));
    }
}
