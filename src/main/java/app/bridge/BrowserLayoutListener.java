/*
 * Re-runs layoutOverlay on every global layout pass of the view tree while an embedded web view
 * exists. If layoutOverlay throws IllegalArgumentException, the overlay container is hidden
 * instead.
 */
package app.bridge;

import android.view.View;
import android.view.ViewTreeObserver;

public final class BrowserLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
  public final NotebookBrowserPlugin browser;

  public BrowserLayoutListener(NotebookBrowserPlugin browser) {
    this.browser = browser;
  }

  @Override
  public final void onGlobalLayout() {
    if (browser.embeddedWebView == null) return;
    try {
      browser.layoutOverlay();
    } catch (IllegalArgumentException ignored) {
      browser.overlayContainer.setVisibility(View.GONE);
    }
  }
}
