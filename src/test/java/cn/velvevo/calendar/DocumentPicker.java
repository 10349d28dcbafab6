package cn.velvevo.calendar;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowActivity;

/**
 * The user at the save-document picker: chooses a document named as the app proposes, which the
 * document provider keeps in target/documents, or cancels when the line says "picker": "cancel".
 * The start command's hook for the image export job.
 */
public final class DocumentPicker implements PageRunner.Hook {
    public static final File FOLDER = new File("target/documents");

    @Override
    public void waiting(Page page, JSONObject call) {
        ShadowActivity.IntentForResult started = shadowOf(page.activity).peekNextStartedActivityForResult();
        if (started == null || !Intent.ACTION_CREATE_DOCUMENT.equals(started.intent.getAction())) return;
        shadowOf(page.activity).getNextStartedActivityForResult();
        if ("cancel".equals(call.optString("picker"))) {
            shadowOf(page.activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
            return;
        }
        File document = new File(FOLDER, started.intent.getStringExtra(Intent.EXTRA_TITLE));
        Uri uri = Uri.parse("content://documents/" + Uri.encode(document.getName()));
        shadowOf(page.activity.getContentResolver()).registerOutputStreamSupplier(uri, () -> {
            try {
                FOLDER.mkdirs();
                return new FileOutputStream(document);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
        System.out.println("picker: " + uri + " -> " + document);
        shadowOf(page.activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(uri));
    }
}
