/*
 * Applies one browser state change per mode on the host. Mode 0 releases an existing view with
 * BROWSER_INACTIVE, and mode 1 marks the host closed and releases the view. Mode 2 re-sends
 * navigation with the view's current error code, and any other mode releases the view with
 * RENDERER_UNAVAILABLE.
 */
package app.bridge;

public final class BrowserStateTask implements Runnable {
    public final int mode;
    public final NotebookBrowserPlugin host;

    public BrowserStateTask(NotebookBrowserPlugin host, int mode) {
        this.mode = mode;
        this.host = host;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0:
                if (host.embeddedWebView != null) {
                    host.releaseView();
                    // releaseView may leave a view in place, so the field is checked again: with
                    // no view the code goes out through notifyNavigation, otherwise it is shown on
                    // the remaining view.
                    if (host.embeddedWebView == null) {
                        host.notifyNavigation("BROWSER_INACTIVE");
                    } else {
                        host.embeddedWebView.showError("BROWSER_INACTIVE");
                    }
                }
                break;
            case 1:
                host.closed = true;
                host.releaseView();
                break;
            case 2:
                // With no view the notification carries a null error code.
                host.notifyNavigation(host.embeddedWebView == null ? null : host.embeddedWebView.errorCode);
                break;
            default:
                host.releaseView();
                if (host.embeddedWebView == null) {
                    host.notifyNavigation("RENDERER_UNAVAILABLE");
                } else {
                    host.embeddedWebView.showError("RENDERER_UNAVAILABLE");
                }
                break;
        }
    }
}
