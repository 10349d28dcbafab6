/*
 * Places or updates the embedded browser over the host WebView. It turns the requested bounds into
 * a rect against the host view's size, stores the bounds, colour and session on the host, and
 * attaches a view if none exists. It then lays out the overlay, loads the address if it changed,
 * and passes the navigation state to the callback. Each failure releases the view and reports a
 * code through host.reportLoadFailure.
 */
package app.bridge;

import android.graphics.Color;
import android.os.Build;
import android.webkit.WebView;

public final class WebViewBoundsTask implements Runnable {
    public final NotebookBrowserPlugin host;
    public final Double x;
    public final Double y;
    public final Double width;
    public final Double height;
    public final Double viewportWidth;
    public final app.plugin.task.PluginCall callback;
    public final String sessionKey;
    public final String backgroundColor;
    public final String url;

    public WebViewBoundsTask(
            NotebookBrowserPlugin host,
            Double x,
            Double y,
            Double width,
            Double height,
            Double viewportWidth,
            app.plugin.task.PluginCall callback,
            String sessionKey,
            String backgroundColor,
            String url
    ) {
        this.host = host;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.viewportWidth = viewportWidth;
        this.callback = callback;
        this.sessionKey = sessionKey;
        this.backgroundColor = backgroundColor;
        this.url = url;
    }

    @Override
    public void run() {
        WebView sourceView = host.a.k;
        BrowserRect rect;
        try {
            rect = AppHelpers.computeBrowserRect(
                    x,
                    y,
                    width,
                    height,
                    viewportWidth,
                    sourceView.getWidth(),
                    sourceView.getHeight()
            );
        } catch (IllegalArgumentException error) {
            // Bounds that computeBrowserRect rejects tear down any current view before
            // INVALID_BOUNDS is reported.
            host.releaseView();
            host.reportLoadFailure("INVALID_BOUNDS", callback);
            return;
        }
        // A different session key discards the old view so a fresh one is attached below; the same
        // key keeps it.
        if (host.embeddedWebView != null && !sessionKey.equals(host.sessionId)) {
            host.releaseView();
        }
        host.sessionId = sessionKey;
        host.backgroundColor = Color.parseColor(backgroundColor);
        // The raw requested values are stored, not the computed rect, together with the host
        // view's width at this moment.
        host.boundsX = x;
        host.boundsY = y;
        host.boundsWidth = width;
        host.boundsHeight = height;
        host.viewportWidth = viewportWidth;
        host.sourceWidth = sourceView.getWidth();
        // The height of the band below the rect, which the overlay leaves free when the view shrinks.
        host.sourceHeight = sourceView.getHeight() - rect.bottom;
        try {
            if (host.embeddedWebView == null) {
                // The lines below use embeddedWebView and overlayContainer right after this call,
                // so attachView must set both.
                host.attachView(sourceView);
            }
            host.embeddedWebView.setBackgroundColor(host.backgroundColor);
            host.overlayContainer.setBackgroundColor(host.backgroundColor);
            host.layoutOverlay();
            // Only a changed address stops loading, clears history and navigates; the same address
            // keeps the loaded page.
            if (!url.equals(host.currentUrl)) {
                host.currentUrl = url;
                host.embeddedWebView.stopLoading();
                host.embeddedWebView.clearHistory();
                host.embeddedWebView.navigateTo(url);
            }
            callback.i(host.createNavigationState());
        } catch (MultiProfileUnavailableException error) {
            host.releaseView();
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
            host.reportLoadFailure(
                    supported ? "WEBVIEW_PROFILE_UNAVAILABLE" : "WEBVIEW_COMPONENT_UNAVAILABLE", callback);
        } catch (Exception error) {
            host.releaseView();
            host.reportLoadFailure("BROWSER_UNAVAILABLE", callback);
        }
    }
}
