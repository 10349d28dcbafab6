/*
 * Exports a base64 PNG sent from the web layer and allows at most one export at a time.
 * exportImage validates the data, registers a pending export under the lock and hands the work to
 * a task on the single-thread executor. documentCreated takes the activity result and schedules
 * the write to the chosen URI. finishExport and failExport settle the call. pendingExport is the
 * shared state: whichever path clears it first answers the call, and later paths only delete the
 * temp files. e() marks the plugin cancelled, fails any pending export and stops the executor.
 */
package app.bridge;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import androidx.emoji2.text.QueueOrExport;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.plugin.task.Plugin;
import app.plugin.task.PluginCall;
import app.plugin.task.PluginMethod;
import app.plugin.task.JsResult;

@app.plugin.annotation.PluginAnnotation(name = "ObservationExport")
public class ImageExportPlugin extends Plugin {
  /**
   * 32 Mi base64 characters decode to at most 24 MiB (32 × 3/4).
   */
  private static final int maxBase64Characters = 32 * 1024 * 1024;

  public final ExecutorService executor = Executors.newSingleThreadExecutor();
  public final Object lock = new Object();
  public QueueOrExport pendingExport;
  public boolean cancelled;

  @PluginMethod
  public void exportImage(PluginCall call) {
    String encoded = call.f("base64", null);
    // The text must be non-empty, a multiple of 4 in length, and use only the base64 alphabet with
    // at most two trailing '='.
    if (!"image/png".equals(call.f("mime", null)) ||
        encoded == null ||
        encoded.isEmpty() ||
        encoded.length() > maxBase64Characters ||
        encoded.length() % 4 != 0 ||
        !encoded.matches("[A-Za-z0-9+/]*={0,2}")) {
      // IMAGE_TOO_LARGE is reported only when the length cap is exceeded. Every other rejection
      // reports INVALID_IMAGE.
      call.g("A bounded PNG image is required.",
          encoded != null && encoded.length() > maxBase64Characters ? "IMAGE_TOO_LARGE" : "INVALID_IMAGE",
          null);
      return;
    }
    String fileName = AppHelpers.toPngFileName(call.f("filename", null));
    QueueOrExport pending;
    // The check and the registration happen under one lock, so two concurrent calls cannot both
    // become pending.
    synchronized (lock) {
      if (cancelled) {
        call.g("Image export is unavailable.", "EXPORT_UNAVAILABLE", null);
        return;
      }
      if (pendingExport != null) {
        call.g("An image export is already in progress.", "EXPORT_BUSY", null);
        return;
      }
      pending = new QueueOrExport(call, a.b.getCacheDir(), fileName);
      pendingExport = pending;
    }
    executor.execute(new app.plugin.task.PluginTask(this, encoded, pending, call, 7));
  }

  @Override
  public final void e() {
    QueueOrExport pending;
    synchronized (lock) {
      // After this, every later exportImage call is rejected with EXPORT_UNAVAILABLE.
      cancelled = true;
      pending = pendingExport;
      pendingExport = null;
    }
    if (pending != null) {
      deleteTempFiles(pending);
      ((PluginCall) pending.a).g("Image export was interrupted.", "EXPORT_UNAVAILABLE", null);
    }
    executor.shutdownNow();
  }

  @com.getcapacitor.annotation.ActivityCallback
  private void documentCreated(PluginCall savedCall, result.ActivityResult result) {
    QueueOrExport pending;
    synchronized (lock) {
      pending = pendingExport;
    }
    // Results for any call other than the current pending one are ignored. The two calls are
    // matched by their c values.
    if (pending == null || savedCall == null || !((PluginCall) pending.a).c.equals(savedCall.c)) {
      return;
    }
    // Any result other than OK resolves with saved false and cancelled true, not as an error.
    if (result.b != Activity.RESULT_OK) {
      finishExport(pending, false, true);
      return;
    }
    Intent data = result.c;
    Uri destination = data == null ? null : data.getData();
    // Only content URIs are accepted.
    if (destination == null || !"content".equals(destination.getScheme())) {
      failExport(pending, "EXPORT_FAILED");
      return;
    }
    executor.execute(new androidx.emoji2.text.PluginStepTask(this, pending, destination, 6));
  }

  public final void finishExport(QueueOrExport pending, boolean saved, boolean userCancelled) {
    synchronized (lock) {
      // If another path already cleared or replaced this export, the call has been answered, so
      // only the files are removed.
      if (pendingExport != pending) {
        deleteTempFiles(pending);
        return;
      }
      pendingExport = null;
    }
    deleteTempFiles(pending);
    JsResult result = new JsResult();
    result.g("saved", saved);
    result.g("cancelled", userCancelled);
    result.f("method", "document");
    ((PluginCall) pending.a).i(result);
  }

  public final void failExport(QueueOrExport pending, String code) {
    synchronized (lock) {
      if (pendingExport != pending) {
        deleteTempFiles(pending);
        return;
      }
      pendingExport = null;
    }
    deleteTempFiles(pending);
    ((PluginCall) pending.a).g("The image could not be exported.", code, null);
  }

  /**
   * Both temp files are deleted, and the results of the deletes are ignored.
   */
  public static void deleteTempFiles(QueueOrExport pending) {
    ((File) pending.c).delete();
    ((File) pending.b).delete();
  }
}
