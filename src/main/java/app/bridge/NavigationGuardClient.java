/*
 * Decides which loads may proceed for one ManagedWebView and mirrors page progress into that
 * view's currentUrl, loading and errorCode. Main-frame navigation must pass
 * AppHelpers.isValidHttpsUrl, while subframe navigation and every subresource request use the
 * broader ManagedWebView.isAllowedUri. SSL errors, auth requests and client-certificate requests
 * are cancelled and reported through showError, as are main-frame load failures. Once the view is
 * destroyed, navigation is refused and state updates are skipped.
 */
package app.bridge;

import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.webkit.ClientCertRequest;
import android.webkit.CookieManager;
import android.webkit.HttpAuthHandler;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SafeBrowsingResponse;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayInputStream;
import java.util.Collections;

// Restricts navigation to allowed URLs and blocks auth, client-certificate and SSL-error prompts.
public final class NavigationGuardClient extends WebViewClient {

  public final  ManagedWebView webView;

  public NavigationGuardClient (ManagedWebView webView)
    {
      this. webView = webView;
    }

  @Override
  public void onSafeBrowsingHit (
    WebView v, WebResourceRequest r, int h, SafeBrowsingResponse res
  )
    {
      // The page is sent back to safety before the error code is shown.
      SafeBrowsingHelper. returnToSafety (res);
      webView.showError ("UNSAFE_URL");
    }

  @Override
  public boolean shouldOverrideUrlLoading (WebView v, WebResourceRequest r)
    {
      // Returning true cancels the navigation.
      if (webView.destroyed) {
        return true;
      }

      // Subframe navigations that are refused are blocked silently, without an error code.
      if (!r. isForMainFrame ()) {
        Uri u = r. getUrl ();
        return !ManagedWebView.isAllowedUri(u);
      }

      // Main-frame requests go through the string overload so that both callback forms apply the
      // same https rule.
      return shouldOverrideUrlLoading (v,  r.  getUrl (). toString ());
    }

  @Override
  public boolean shouldOverrideUrlLoading (WebView v, String u)
    {
      if (webView. destroyed) {
        return true;
      }

      if (!AppHelpers. isValidHttpsUrl (u)) {
        webView. showError ("NAVIGATION_BLOCKED");
        return true;
      }

      return false;
    }

  @Override
  public void onPageStarted (WebView v, String u, Bitmap i)
    {
      if (webView.destroyed) {
        return;
      }

      // This is a second check for page starts that did not pass through shouldOverrideUrlLoading,
      // such as loads started with loadUrl.
      if (!AppHelpers.isValidHttpsUrl(u)) {
        webView. stopLoading ();
        webView. showError ("NAVIGATION_BLOCKED");
        return;
      }

      webView. currentUrl = u;
      webView. loading    = true;
      webView. errorCode  = null;
      webView. notifyChanged ();
    }

  @Override
  public void onPageFinished (WebView v, String u)
    {
      if (webView.destroyed) {
        return;
      }

      // A finish on a non-https URL leaves the tracked state as it was.
      if (!AppHelpers.isValidHttpsUrl(u)) {
        return;
      }

      CookieManager m = webView. cookieManager;
      if (m != null)
        {
          try {
            // Cookies are flushed after each finished page, and flush failures are ignored.
            m. flush ();
          } catch (RuntimeException ignored) {
          }
        }

      webView. currentUrl = u;
      webView. loading    = false;
      webView. notifyChanged ();
    }

  @Override
  public void doUpdateVisitedHistory (WebView v, String u, boolean r)
    {
      if (webView. destroyed) {
        return;
      }

      // This picks up URL changes made without a page load, but only for valid https URLs.
      if (AppHelpers. isValidHttpsUrl (u)) {
        webView. currentUrl = u;
        webView. notifyChanged ();
      }
    }

  @Override
  public void onReceivedError (
    WebView v, WebResourceRequest r, WebResourceError e
  )
    {
      // Errors on subresources are ignored. Only the main frame sets an error.
      if (r. isForMainFrame ()) {
        webView. showError ("LOAD_FAILED");
      }
    }

  @Override
  public void onReceivedHttpError (
    WebView v, WebResourceRequest r, WebResourceResponse e
  )
    {
      if (r. isForMainFrame ())
        {
          // For example, a 404 response becomes "HTTP_404".
          String c = "HTTP_" + e. getStatusCode ();
          webView. showError (c);
        }
    }

  @Override
  public void onReceivedSslError (
    WebView v, SslErrorHandler h, SslError e
  )
    {
      // The connection is cancelled rather than allowed to proceed.
      h. cancel ();
      webView. showError ("SSL_ERROR");
    }

  @Override
  public void onReceivedHttpAuthRequest (
    WebView v, HttpAuthHandler h, String hn, String r
  )
    {
      h.cancel ();
      webView. showError ("HTTP_AUTH_BLOCKED");
    }

  @Override
  public void onReceivedClientCertRequest (
    WebView v, ClientCertRequest r
  )
    {
      r.cancel ();
      webView. showError ("CLIENT_CERT_BLOCKED");
    }

  @Override
  public WebResourceResponse shouldInterceptRequest (
    WebView v, WebResourceRequest r
  )
    {
      // Returning null lets the WebView fetch the resource normally. Anything else gets an empty
      // 403 response.
      if (ManagedWebView. isAllowedUri (r. getUrl ())) {
        return null;
      }

      return new WebResourceResponse (
        "text/plain",
        "UTF-8",
        403,
        "Blocked",
        Collections. emptyMap (),
        new ByteArrayInputStream (new byte[0])
      );
    }

  @Override
  public boolean onRenderProcessGone (
    WebView v, RenderProcessGoneDetail details
  )
    {
      if (!webView. destroyed) {
        webView. onRenderGone. run ();
      }
      // Returning true keeps the app alive after the renderer is lost. onRenderGone is called only
      // while the view has not been destroyed.
      return true;
    }

}
