/*
 * Runs one action on the embedded web view: 0 goes back, 1 reloads, and any other value releases
 * the view. Back and reload report BROWSER_NOT_OPEN when no view exists; otherwise they pass
 * call.i a fresh navigation state. Release passes call.i an empty JsResult.
 */
package app.bridge;

public final class WebViewNavigationTask implements Runnable {
  public final NotebookBrowserPlugin browser;
  public final int action;
  public final app.plugin.task.PluginCall call;

  public WebViewNavigationTask(NotebookBrowserPlugin browser, app.plugin.task.PluginCall call, int action) {
    this.action = action;
    this.browser = browser;
    this.call = call;
  }

  @Override
  public final void run() {
    switch (action) {
      case 0 -> {
        ManagedWebView webView = browser.embeddedWebView;
        if (webView == null) {
          browser.reportLoadFailure("BROWSER_NOT_OPEN", call);
          return;
        }
        if (webView.canGoBack()) {
          // errorCode and loading are reset before goBack so that the notified state shows a new
          // load. With no history, nothing changes, but the state is still returned.
          webView.errorCode = null;
          webView.loading = true;
          webView.goBack();
          webView.notifyChanged();
        }
        call.i(browser.createNavigationState());
      }
      case 1 -> {
        ManagedWebView webView = browser.embeddedWebView;
        if (webView == null) {
          browser.reportLoadFailure("BROWSER_NOT_OPEN", call);
          return;
        }
        // If the view's URL fails isValidHttpsUrl, the task navigates to currentUrl instead of
        // reloading whatever page is showing.
        if (!AppHelpers.isValidHttpsUrl(webView.getUrl())) {
          webView.navigateTo(webView.currentUrl);
        } else {
          webView.errorCode = null;
          webView.loading = true;
          webView.reload();
          webView.notifyChanged();
        }
        call.i(browser.createNavigationState());
      }
      default -> {
        browser.releaseView();
        call.i(new app.plugin.task.JsResult());
      }
    }
  }

}
