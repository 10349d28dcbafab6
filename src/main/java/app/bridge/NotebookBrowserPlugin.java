/*
 * Shows an embedded web view in a separate WebView profile as an overlay on top of the app's own
 * WebView, placed at bounds passed to show. Plugin methods validate their arguments, then pass
 * task objects to a.a, wrapping navigation, show and compatibility work in PluginStepTask; invalid
 * input is answered through rejectWithCode with an error code. attachView builds the overlay and
 * registers a global layout listener, layoutOverlay recomputes its position from the stored
 * bounds, and releaseView undoes attachView. notifyNavigation and createNavigationState report the
 * session id, URL, loading state and back history as navigation events.
 */
package app.bridge;

import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.FrameLayout;

import org.chromium.support_lib_boundary.ProfileBoundaryInterface;
import org.chromium.support_lib_boundary.util.BoundaryInterfaceReflectionUtil;

@app.plugin.annotation.PluginAnnotation(name = "NotebookBrowser")
public class NotebookBrowserPlugin extends app.plugin.task.Plugin {
  public ManagedWebView embeddedWebView;
  public WebView webView;
  public FrameLayout contentContainer;
  public FrameLayout overlayContainer;
  public BrowserLayoutListener layoutListener;
  public String currentUrl;
  /**
   * layoutOverlay passes these bounds, with the WebView's pixel size, to computeBrowserRect to get
   * the overlay rectangle.
   */
  public double boundsX;
  public double boundsY;
  public double boundsWidth;
  public double boundsHeight;
  public double viewportWidth;
  /**
   * These two scale a strip that layoutOverlay subtracts from the height available to the overlay.
   */
  public int sourceWidth;
  public int sourceHeight;
  public boolean closed;
  /**
   * Empty until show sets it; echoed in every navigation state.
   */
  public String sessionId = "";
  /**
   * Same color as the #fffefa fallback used by show.
   */
  public int backgroundColor = Color.rgb(0xFF, 0xFE, 0xFA);

  @Override
  public void e() {
    a.a(new BrowserStateTask(this, 1));
  }

  @app.plugin.task.PluginMethod
  public void goBack(final app.plugin.task.PluginCall request) {
    WebViewNavigationTask task = new WebViewNavigationTask(this, request, 0);
    a.a(new androidx.emoji2.text.PluginStepTask(this, request, task, 5));
  }

  @app.plugin.task.PluginMethod
  public void hide(final app.plugin.task.PluginCall request) {
    a.a(new WebViewNavigationTask(this, request, 2));
  }

  @Override
  public void j() {
    a.a(new BrowserStateTask(this, 0));
  }

  public void layoutOverlay() {
    // Example: sourceHeight 200, sourceWidth 400 and a 1080-pixel-wide WebView give
    // ceil(200*1080/400)=540 pixels taken from the height passed to computeBrowserRect.
    int contentHeight =
        (int) Math.ceil((double) sourceHeight * webView.getWidth() / sourceWidth);
    BrowserRect rect =
        AppHelpers.computeBrowserRect(
            boundsX,
            boundsY,
            boundsWidth,
            boundsHeight,
            viewportWidth,
            webView.getWidth(),
            webView.getHeight() - contentHeight);
    int[] webPosition = new int[2];
    int[] contentPosition = new int[2];
    webView.getLocationInWindow(webPosition);
    contentContainer.getLocationInWindow(contentPosition);
    // The rectangle is relative to the WebView, so it is shifted by the WebView's window offset
    // minus the container's offset and padding to become a margin inside contentContainer.
    int left =
        webPosition[0] - contentPosition[0] - contentContainer.getPaddingLeft() + rect.left;
    int top =
        webPosition[1] - contentPosition[1] - contentContainer.getPaddingTop() + rect.top;
    FrameLayout.LayoutParams params =
        (FrameLayout.LayoutParams) overlayContainer.getLayoutParams();
    // setLayoutParams requests a new layout, so the params are only reassigned when the size or
    // position actually changed.
    if (params.width != rect.width
        || params.height != rect.height
        || params.leftMargin != left
        || params.topMargin != top) {
      params.width = rect.width;
      params.height = rect.height;
      params.leftMargin = left;
      params.topMargin = top;
      overlayContainer.setLayoutParams(params);
    }
    overlayContainer.setVisibility(View.VISIBLE);
  }

  @app.plugin.task.PluginMethod
  public void openCompatibility(final app.plugin.task.PluginCall request) {
    final String url;
    try {
      // An IllegalArgumentException from normalizeHttpsUrl is answered with INVALID_URL before any
      // task is queued.
      url = AppHelpers.normalizeHttpsUrl(request.f("url", null));
    } catch (IllegalArgumentException e) {
      rejectWithCode("INVALID_URL", request);
      return;
    }
    BrowserLaunchTask task = new BrowserLaunchTask(this, request, url, 1);
    a.a(new androidx.emoji2.text.PluginStepTask(this, request, task, 5));
  }

  public void releaseView() {
    // Calling remove on a dead ViewTreeObserver throws, so removal only happens while it is alive;
    // the listener field is dropped either way.
    if (webView != null && layoutListener != null && webView.getViewTreeObserver().isAlive()) {
      webView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
    }
    layoutListener = null;
    ManagedWebView releasedWebView = embeddedWebView;
    // The field is cleared before destroyView, so any code reading it during teardown already sees
    // null.
    embeddedWebView = null;
    if (releasedWebView != null) {
      releasedWebView.destroyView();
    }
    // The overlay is detached from whatever ViewGroup holds it, then every view reference and
    // currentUrl are dropped.
    if (overlayContainer != null && overlayContainer.getParent() instanceof ViewGroup) {
      ((ViewGroup) overlayContainer.getParent()).removeView(overlayContainer);
    }
    overlayContainer = null;
    webView = null;
    contentContainer = null;
    currentUrl = null;
  }

  public void attachView(WebView source) {
    // Without multi-profile support the method throws before touching any view or field.
    if (!k1.WebViewFeature.k("MULTI_PROFILE")) {
      throw new MultiProfileUnavailableException();
    }
    // The overlay is positioned with margins inside android.R.id.content, so that view must be a
    // FrameLayout.
    View content = this.a.b.findViewById(android.R.id.content);
    if (!(content instanceof FrameLayout)) {
      throw new IllegalStateException("App content is unavailable.");
    }
    webView = source;
    contentContainer = (FrameLayout) content;
    ManagedWebView createdWebView = embeddedWebView = new ManagedWebView(this.a.b);
    w0.ApiFeature multiProfile = w0.WebViewFeatureInternal.f;
    if (!multiProfile.b()) {
      throw w0.WebViewFeatureInternal.a();
    }
    // Assigning a named profile gives this WebView cookies, storage and service workers separate
    // from the app's default profile.
    v0.WebViewCompat.d(createdWebView).a.setProfile("calendar-notebook-websites-v1");
    if (!multiProfile.b()) {
      throw w0.WebViewFeatureInternal.a();
    }
    ProfileBoundaryInterface profile =
        BoundaryInterfaceReflectionUtil.castToSuppLibClass(
            ProfileBoundaryInterface.class, v0.WebViewCompat.d(embeddedWebView).a.getProfile());
    if (!multiProfile.b()) {
      throw w0.WebViewFeatureInternal.a();
    }
    CookieManager cookieManager = profile.getCookieManager();
    if (!multiProfile.b()) {
      throw w0.WebViewFeatureInternal.a();
    }
    // The profile's own cookie manager and service worker settings are passed to configure, along
    // with BrowserStateTask callbacks in modes 2 and 3.
    embeddedWebView.configure(
        cookieManager,
        profile.getServiceWorkerController().getServiceWorkerWebSettings(),
        new BrowserStateTask(this, 2),
        new BrowserStateTask(this, 3));
    overlayContainer = new FrameLayout(this.a.b);
    overlayContainer.setBackgroundColor(backgroundColor);
    overlayContainer.setClipChildren(true);
    overlayContainer.setClipToPadding(true);
    overlayContainer.addView(
        embeddedWebView,
        new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    // Starts as a 1x1 view pinned top-left; layoutOverlay later sets the real size and margins.
    contentContainer.addView(
        overlayContainer, new FrameLayout.LayoutParams(1, 1, Gravity.TOP | Gravity.LEFT));
    layoutListener = new BrowserLayoutListener(this);
    // The listener watches the app's WebView, not the overlay, so the overlay can follow that
    // WebView's layout.
    webView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
  }

  /**
   * With no embedded view the error goes out as a navigation event, otherwise it is shown inside
   * the embedded view; the request gets the code in both cases.
   */
  public void reportLoadFailure(String errorCode, app.plugin.task.PluginCall request) {
    if (embeddedWebView == null) {
      notifyNavigation(errorCode);
    } else {
      embeddedWebView.showError(errorCode);
    }
    request.g("The embedded website could not be opened.", errorCode, null);
  }

  @app.plugin.task.PluginMethod
  public void reload(final app.plugin.task.PluginCall request) {
    WebViewNavigationTask task = new WebViewNavigationTask(this, request, 1);
    a.a(new androidx.emoji2.text.PluginStepTask(this, request, task, 5));
  }

  public void notifyNavigation(String errorCode) {
    // Once closed is set, no further navigation events are sent.
    if (closed) {
      return;
    }
    app.plugin.task.JsResult result = createNavigationState();
    ManagedWebView current = embeddedWebView;
    result.f("url", current == null ? "" : current.currentUrl);
    ManagedWebView loadingView = embeddedWebView;
    result.g("loading", loadingView != null && loadingView.loading);
    if (errorCode != null) {
      result.f("error", errorCode);
    }
    l("navigation", result, false);
  }

  @app.plugin.task.PluginMethod
  public void show(final app.plugin.task.PluginCall request) {
    // Checks run in the order background, session id, URL, bounds, and the first failure picks the
    // code: a missing x together with a bad URL yields INVALID_URL.
    final Double x = request.d("x", null);
    final Double y = request.d("y", null);
    final Double width = request.d("width", null);
    final Double height = request.d("height", null);
    final Double viewportWidth = request.d("viewportWidth", null);
    final String sessionId = request.f("sessionId", null);
    String background;
    try {
      background = request.f("backgroundColor", null);
      if (background == null) {
        background = "#fffefa";
      } else if (!background.matches("#[a-fA-F0-9]{6}")) {
        throw new IllegalArgumentException("Invalid browser background.");
      }
    } catch (IllegalArgumentException e) {
      rejectWithCode("INVALID_BACKGROUND", request);
      return;
    }
    // The session id must be 1 to 128 characters long.
    if (sessionId == null || sessionId.isEmpty() || sessionId.length() > 128) {
      rejectWithCode("INVALID_SESSION", request);
      return;
    }
    final String url;
    try {
      url = AppHelpers.normalizeHttpsUrl(request.f("url", null));
    } catch (IllegalArgumentException e) {
      rejectWithCode("INVALID_URL", request);
      return;
    }
    if (x == null
        || y == null
        || width == null
        || height == null
        || viewportWidth == null) {
      rejectWithCode("INVALID_BOUNDS", request);
      return;
    }
    WebViewBoundsTask task =
        new WebViewBoundsTask(
            this, x, y, width, height, viewportWidth, request, sessionId, background, url);
    a.a(new androidx.emoji2.text.PluginStepTask(this, request, task, 5));
  }

  /**
   * Every rejection goes through a BrowserLaunchTask in mode 0 carrying the code.
   */
  public void rejectWithCode(final String code, final app.plugin.task.PluginCall request) {
    a.a(new BrowserLaunchTask(this, request, code, 0));
  }

  public app.plugin.task.JsResult createNavigationState() {
    app.plugin.task.JsResult result = new app.plugin.task.JsResult();
    result.f("sessionId", sessionId);
    WebView current = embeddedWebView;
    // canGoBack is false whenever there is no embedded view.
    result.g("canGoBack", current != null && current.canGoBack());
    return result;
  }
}
