package androidx.emoji2.text;

import android.content.Intent;
import android.net.Uri;

import app.bridge.ImageExportPlugin;
import app.bridge.StarFinderSensors;
import app.plugin.task.PluginCall;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Runs one of several plugin steps chosen by mode. Each mode casts a, b and c to its own types.
 */
public final class n_2 implements Runnable {
    public final Object a;
    public final Object b;
    public final Object c;
    public final int mode;

    public n_2(Object a, Object b, Object c, int mode) {
        this.a = a;
        this.b = b;
        this.c = c;
        this.mode = mode;
    }

    @Override
    public void run() {
        switch (mode) {
            case 3: {
                // MODE 3: CalendarUpdater confirm -> start DownloadUpdateTask
                cn.velvevo.calendar.CalendarUpdaterPlugin updater = (cn.velvevo.calendar.CalendarUpdaterPlugin) a;
                app.bridge.SignInState state = (app.bridge.SignInState) b;
                // Queued on the plugin's executor (PluginTask mode 4); the UI thread only enqueues.
                updater.startDownload(state, "UPDATE_DOWNLOAD_FAILED", new app.plugin.task.DownloadUpdateTask(updater, state, c));
                return;
            }
            case 4: {
                // MODE 4: CalendarWidgets.publish. On the UI thread, because the origin check reads
                // the page's URL; only the app's own page gets the account's sky entitlement.
                app.bridge.CalendarWidgetsPlugin widgetsPlugin = (app.bridge.CalendarWidgetsPlugin) a;
                core.PluginInvoker accountInvoker = widgetsPlugin.a.v.get("CalendarAccount");
                app.bridge.CalendarAccountPlugin account = accountInvoker != null
                        && app.bridge.CalendarAccountPlugin.isSameOriginRequest(widgetsPlugin.a)
                        ? (app.bridge.CalendarAccountPlugin) accountInvoker.g : null;
                // The widget thread serialises snapshot writes with the refreshes that read them.
                app.bridge.CalendarWidgetProvider.executor.execute(
                        new app.plugin.task.PluginTask(widgetsPlugin, account, b, c, 5));
                return;
            }
            case 5: {
                // MODE 5: NotebookBrowser gate. On the UI thread, because the origin check reads the
                // page's URL; only the app's own page may open or move the embedded browser.
                app.bridge.NotebookBrowserPlugin browser = (app.bridge.NotebookBrowserPlugin) a;
                if (!app.bridge.CalendarAccountPlugin.isSameOriginRequest(browser.a)) {
                    browser.reportLoadFailure("INVALID_ORIGIN", (PluginCall) b);
                    return;
                }
                ((Runnable) c).run();
                return;
            }
            case 6: {
                // MODE 6: ObservationExport copy into document
                ImageExportPlugin plugin = (ImageExportPlugin) a;
                v_2 pending = (v_2) b;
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
                // MODE 7: ObservationExport open picker
                ImageExportPlugin plugin = (ImageExportPlugin) a;
                v_2 pending = (v_2) b;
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
                // MODE 8: StarFinderSensors location timeout
                StarFinderSensors owner = (StarFinderSensors) a;
                // Only the request and listener this timeout was posted for are ended.
                if (owner.pendingCallback == b && owner.locationListener == c) {
                    owner.finishPending("LOCATION_UNAVAILABLE", null);
                }
                return;
            }
        }
    }
}
