package androidx.emoji2.text;

import android.content.Intent;
import android.net.Uri;

import app.bridge.CalendarAccountPlugin;
import app.bridge.CalendarWidgetProvider;
import app.bridge.CalendarWidgetsPlugin;
import app.bridge.ImageExportPlugin;
import app.bridge.NotebookBrowserPlugin;
import app.bridge.SignInState;
import app.bridge.StarFinderSensors;
import app.plugin.task.DownloadUpdateTask;
import app.plugin.task.PluginCall;
import app.plugin.task.PluginTask;

import cn.velvevo.calendar.CalendarUpdaterPlugin;

import core.PluginInvoker;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Runs one of several plugin steps chosen by mode. Each mode casts a, b and c to its own types.
 */
public final class PluginStepTask implements Runnable {
    public final Object a;
    public final Object b;
    public final Object c;
    public final int mode;

    public PluginStepTask(Object a, Object b, Object c, int mode) {
        this.a = a;
        this.b = b;
        this.c = c;
        this.mode = mode;
    }

    @Override
    public void run() {
        switch (mode) {
            case 3: {
                // The confirmed download is queued on the plugin's executor; the UI thread only enqueues.
                CalendarUpdaterPlugin updater = (CalendarUpdaterPlugin) a;
                SignInState state = (SignInState) b;
                updater.startDownload(state, "UPDATE_DOWNLOAD_FAILED", new DownloadUpdateTask(updater, state, c));
                return;
            }
            case 4: {
                // Widget publish runs on the UI thread, because the origin check reads the page's
                // URL; only the app's own page gets the account's sky entitlement.
                CalendarWidgetsPlugin widgetsPlugin = (CalendarWidgetsPlugin) a;
                PluginInvoker accountInvoker = widgetsPlugin.a.v.get("CalendarAccount");
                CalendarAccountPlugin account = accountInvoker != null
                        && CalendarAccountPlugin.isSameOriginRequest(widgetsPlugin.a)
                        ? (CalendarAccountPlugin) accountInvoker.g : null;
                // The widget thread serialises snapshot writes with the refreshes that read them.
                CalendarWidgetProvider.executor.execute(new PluginTask(widgetsPlugin, account, b, c, 5));
                return;
            }
            case 5: {
                // On the UI thread, because the origin check reads the page's URL; only the app's
                // own page may open or move the embedded browser.
                NotebookBrowserPlugin browser = (NotebookBrowserPlugin) a;
                if (!CalendarAccountPlugin.isSameOriginRequest(browser.a)) {
                    browser.reportLoadFailure("INVALID_ORIGIN", (PluginCall) b);
                    return;
                }
                ((Runnable) c).run();
                return;
            }
            case 6: {
                // Copies the exported PNG into the chosen document.
                ImageExportPlugin plugin = (ImageExportPlugin) a;
                QueueOrExport pending = (QueueOrExport) b;
                try (InputStream input = new FileInputStream((File) pending.c);
                     OutputStream output = plugin.a.b.getContentResolver().openOutputStream((Uri) c, "wt")) {
                    if (output == null) throw new IOException("No output stream for the document.");
                    byte[] buffer = new byte[8192];
                    for (int count; (count = input.read(buffer)) != -1; ) output.write(buffer, 0, count);
                } catch (IOException | RuntimeException exception) {
                    plugin.failExport(pending, "EXPORT_FAILED");
                    return;
                }
                plugin.finishExport(pending, true, false);
                return;
            }
            case 7: {
                // Opens the save-document picker for the export.
                ImageExportPlugin plugin = (ImageExportPlugin) a;
                QueueOrExport pending = (QueueOrExport) b;
                Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT)
                        .addCategory(Intent.CATEGORY_OPENABLE)
                        .setType("image/png")
                        .putExtra(Intent.EXTRA_TITLE, ((File) pending.c).getName());
                try {
                    plugin.startActivityForResult((PluginCall) c, intent, "documentCreated");
                } catch (RuntimeException exception) {
                    plugin.failExport(pending, "EXPORT_UNAVAILABLE");
                }
                return;
            }
            default: {
                // Location timeout: only the request and listener it was posted for are ended.
                StarFinderSensors owner = (StarFinderSensors) a;
                if (owner.pendingCallback == b && owner.locationListener == c) {
                    owner.finishPending("LOCATION_UNAVAILABLE", null);
                }
                return;
            }
        }
    }
}
