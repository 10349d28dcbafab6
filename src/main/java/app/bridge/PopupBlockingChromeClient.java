/*
 * Handles window, file-chooser and permission callbacks for one ManagedWebView and reports
 * refusals through its showError.
 */
package app.bridge;

import android.net.Uri;
import android.os.Message;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

// Blocks popups, file choosers and permission requests; a user-initiated popup to an allowed URL loads in the same view.
public final class PopupBlockingChromeClient extends WebChromeClient {
  public final ManagedWebView webView;

  public PopupBlockingChromeClient(ManagedWebView webView) {
    this.webView = webView;
  }

  @Override
  public boolean onCreateWindow(
      WebView v, boolean d, boolean ug, Message resultMsg) {
    if (webView.destroyed) {
      return false;
    }

    String url = null;
    // The popup target is read from the hit-test result of the last touch. A missing extra leaves
    // url null, which fails validation.
    WebView.HitTestResult result = webView.getHitTestResult();
    if (result != null) {
      url = result.getExtra();
    }

    if (!ug || !AppHelpers.isValidHttpsUrl(url)) {
      webView.showError("POPUP_BLOCKED");
      return false;
    }

    webView.navigateTo(url);
    // Both paths return false, so no new WebView is created and resultMsg is never sent.
    return false;
  }

    @Override
  public boolean onShowFileChooser(
      WebView w, ValueCallback<Uri[]> cb, FileChooserParams p) {
    // Passing null ends the pending chooser request. Returning true marks the request as handled.
    cb.onReceiveValue(null);
    webView.showError("FILE_ACCESS_BLOCKED");
    return true;
  }

  @Override
  public void onPermissionRequest(PermissionRequest r) {
    r.deny();
  }

  @Override
  public void onGeolocationPermissionsShowPrompt(
      String o, GeolocationPermissions.Callback c) {
    // The origin is denied, and the denial is not remembered.
    c.invoke(o, false, false);
  }
}
