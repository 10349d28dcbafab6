/*
 * Runnable with two behaviours chosen by mode. Mode 0 passes the stored string to
 * host.reportLoadFailure. Any other mode tries to open the notebook website in
 * NotebookCompatibilityActivity. Before launching, it answers COMPATIBILITY_NOT_NEEDED when the
 * "MULTI_PROFILE" check passes, and reports WEBVIEW_COMPONENT_UNAVAILABLE when the WebView support
 * check fails.
 */
package app.bridge;

import android.content.Intent;
import android.os.Build;

import cn.velvevo.calendar.NotebookCompatibilityActivity;

public final class BrowserLaunchTask implements Runnable {
    public final int mode;
    public final NotebookBrowserPlugin host;
    public final app.plugin.task.PluginCall callback;
    public final String url;

    public BrowserLaunchTask(NotebookBrowserPlugin host, app.plugin.task.PluginCall callback, String url, int mode) {
        this.mode = mode;
        this.host = host;
        this.callback = callback;
        this.url = url;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0:
                // In this mode the url field holds the failure code, not an address.
                host.reportLoadFailure(url, callback);
                return;
            default:
                if (k1.WebViewFeature.k("MULTI_PROFILE")) {
                    callback.g("The embedded website is available.", "COMPATIBILITY_NOT_NEEDED", null);
                } else {
                    // API 28 and later always count as supported; older versions are checked.
                    boolean supported;
                    if (Build.VERSION.SDK_INT >= 28) {
                        supported = true;
                    } else {
                        supported = false;
                        try {
                            supported = k1.WebViewFeature.l(host.a.b);
                        } catch (RuntimeException ignored) {
                            // Treated as unsupported.
                        }
                    }
                    if (!supported) {
                        host.reportLoadFailure("WEBVIEW_COMPONENT_UNAVAILABLE", callback);
                    } else {
                        // The activity receives the address under the WEBSITE_URL extra, and
                        // callback.h is called only after startActivity returns without throwing.
                        Intent intent = new Intent(host.a.b, NotebookCompatibilityActivity.class);
                        intent.putExtra("cn.velvevo.calendar.notebook.WEBSITE_URL", url);
                        host.a.b.startActivity(intent);
                        callback.h();
                    }
                }
                return;
        }
    }
}
