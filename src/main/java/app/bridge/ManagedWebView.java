/*
 * Subclasses WebView to track page state in currentUrl, loading and errorCode, and reports each
 * change through onUpdate. configure must run before the view is used. It stores the cookie and
 * service-worker objects and the callbacks, locks down the settings, and installs
 * NavigationGuardClient, PopupBlockingChromeClient and BlockingDownloadListener, which write back
 * into this view's fields. destroyView tears the view down once, and the destroyed flag then stops
 * later callbacks from changing state.
 */
package app.bridge;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.CookieManager;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.notify.NotificationHelper;

/**
 * WebView restricted to allowed URLs, with file, content, geolocation and
 * third-party cookie access disabled.
 */
public final class ManagedWebView extends WebView {

  public CookieManager cookieManager;
  public ServiceWorkerWebSettings serviceWorkerSettings;
  public boolean destroyed;

  public String currentUrl = "";
  public boolean loading;
  public String errorCode;

  public ManagedWebView(Context context) {
    super(context);
  }

  /**
   * notifyChanged calls onUpdate without a null check, so configure must set it first.
   */
  public Runnable onUpdate;
  public Runnable onRenderGone;

  public final void configure(
      CookieManager cookies,
      ServiceWorkerWebSettings serviceWorker,
      Runnable update,
      Runnable renderGone) {

    cookieManager = cookies;
    serviceWorkerSettings = serviceWorker;
    onUpdate = update;
    onRenderGone = renderGone;

    cookies.setAcceptCookie(true);
    // First-party cookies are accepted, and third-party cookies are refused for this view only.
    cookies.setAcceptThirdPartyCookies(this, false);
    serviceWorker.setAllowFileAccess(false);
    serviceWorker.setAllowContentAccess(false);
    // Service-worker network loads stay open while the view is active. destroyView switches them
    // off.
    serviceWorker.setBlockNetworkLoads(false);

    WebSettings settings = getSettings();

    settings.setJavaScriptEnabled(true);
    settings.setDomStorageEnabled(true);

    settings.setAllowFileAccess(false);
    settings.setAllowContentAccess(false);
    settings.setAllowFileAccessFromFileURLs(false);
    settings.setAllowUniversalAccessFromFileURLs(false);
    settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
    settings.setGeolocationEnabled(false);

    settings.setJavaScriptCanOpenWindowsAutomatically(false);
    // Multiple-window support is enabled so that window requests reach onCreateWindow, while
    // scripts still cannot open windows on their own.
    settings.setSupportMultipleWindows(true);

    settings.setMediaPlaybackRequiresUserGesture(true);
    settings.setSaveFormData(false);

    settings.setBuiltInZoomControls(true);
    settings.setDisplayZoomControls(false);
    settings.setUseWideViewPort(true);
    settings.setLoadWithOverviewMode(true);

    // Safe Browsing and autofill exclusion apply only on API 26 and later.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationHelper.enableSafeBrowsing(settings);
      NotificationHelper.excludeFromAutofill(this);
    }

    setSaveEnabled(false);

    setWebViewClient(new NavigationGuardClient(this));
    setWebChromeClient(new PopupBlockingChromeClient(this));
    setDownloadListener(new BlockingDownloadListener(this));
  }

  public final void showError(String code) {

    if (destroyed) {
      return;
    }

    errorCode = code;
    loading = false;
    notifyChanged();
  }

  public static boolean isAllowedUri(Uri uri) {

    String scheme = uri.getScheme();

    // Accepts URLs that AppHelpers treats as valid https, plus the data, blob and about schemes,
    // compared case-insensitively.
    return AppHelpers.isValidHttpsUrl(uri.toString()) ||
        "data".equalsIgnoreCase(scheme) ||
        "blob".equalsIgnoreCase(scheme) ||
        "about".equalsIgnoreCase(scheme);
  }

  public final void navigateTo(String url) {
    // The URL is normalised first, so currentUrl and the loaded URL are the same string.
    currentUrl = AppHelpers.normalizeHttpsUrl(url);
    errorCode = null;
    loading = true;
    this.loadUrl(currentUrl);
    notifyChanged();
  }

  public final void notifyChanged() {

    if (!destroyed) {
      onUpdate.run();
    }
  }

  public final void destroyView() {

    if (destroyed) {
      return;
    }

    // Setting the flag first makes repeated calls return early and causes callbacks fired during
    // teardown to be ignored.
    destroyed = true;

    if (cookieManager != null) {
      // Flush and setting failures are swallowed so the rest of the teardown still runs.
      try {
        cookieManager.flush();
      } catch (RuntimeException ignored) {
      }
    }

    if (serviceWorkerSettings != null) {
      try {
        serviceWorkerSettings.setBlockNetworkLoads(true);
      } catch (RuntimeException ignored) {
      }
    }

    stopLoading();
    onPause();
    setDownloadListener(null);
    setWebChromeClient(null);
    // A plain client replaces the guard so that late navigation callbacks no longer touch this
    // view's state.
    setWebViewClient(new WebViewClient());

    ViewParent parent = getParent();
    if (parent instanceof ViewGroup) {
      ((ViewGroup) parent).removeView(this);
    }

    removeAllViews();
    // destroy runs last, after the view has been detached from its parent.
    destroy();
  }
}
