package cn.velvevo.calendar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowRecordingWebView.class})
public class ObservationExportTest {
    /** A 1×1 PNG. */
    private static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg==";

    /** Exports as the page does, the user at the picker acting as the line says; the answer. */
    private static JSONObject export(Page page, String base64, JSONObject line) throws Exception {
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
        document.delete();
        JSONObject saved = export(page, PNG, new JSONObject()).getJSONObject("data");
        assertTrue(saved.getBoolean("saved"));
        assertFalse(saved.getBoolean("cancelled"));
        assertEquals("document", saved.getString("method"));
        assertArrayEquals(Base64.decode(PNG, Base64.NO_WRAP), Files.readAllBytes(document.toPath()));

        JSONObject cancelled = export(page, PNG, new JSONObject().put("picker", "cancel")).getJSONObject("data");
        assertFalse(cancelled.getBoolean("saved"));
        assertTrue(cancelled.getBoolean("cancelled"));

        String notPng = Base64.encodeToString("not a png image".getBytes(), Base64.NO_WRAP);
        assertEquals("INVALID_IMAGE", export(page, notPng, new JSONObject()).getJSONObject("error").getString("code"));
    }
}
