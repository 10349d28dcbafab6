// Stand-in for the WebView provider (the system WebView APK, part of the host) as the AndroidX
// webkit library sees it: the features it reports, and its named profiles, each with its own
// cookie manager and service-worker settings. Robolectric's WebView has no provider.
package webkit;

import android.webkit.CookieManager;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;

import org.chromium.support_lib_boundary.WebViewProviderBoundaryInterface;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

public final class WebViewProvider {
    /** Features the provider reports; remove one to play a WebView without it. */
    public static final Set<String> features = ConcurrentHashMap.newKeySet();

    static {
        // Only these two are reported, whereas a real WebView provider reports many features, by
        // its version.
        features.addAll(Arrays.asList("MULTI_PROFILE", "STARTUP_FEATURE_SET_DATA_DIRECTORY_SUFFIX"));
    }

    private static final Map<String, Profile> profiles = new HashMap<>();
    private static final Map<WebView, Profile> viewProfiles = new WeakHashMap<>();

    public static boolean supports(String feature) {
        return features.contains(feature);
    }

    /** The provider's side of one web view: its profile is set by name and read back. */
    public static WebViewProviderBoundaryInterface forWebView(WebView view) {
        InvocationHandler handler = (proxy, method, args) -> {
            synchronized (profiles) {
                switch (method.getName()) {
                    case "setProfile":
                        viewProfiles.put(view, profile((String) args[0]));
                        return null;
                    case "getProfile":
                        return viewProfiles.computeIfAbsent(view, v -> profile("Default"));
                    // Any other method of the provider boundary throws here, whereas a real
                    // provider implements them, for example for web messages and visual state
                    // callbacks.
                    default:
                        throw new UnsupportedOperationException(method.getName());
                }
            }
        };
        return (WebViewProviderBoundaryInterface) Proxy.newProxyInstance(
                WebViewProviderBoundaryInterface.class.getClassLoader(),
                new Class<?>[] {WebViewProviderBoundaryInterface.class}, handler);
    }

    /** The named profile, made on first use; "Default" also serves the process-wide controllers. */
    public static Profile profile(String name) {
        synchronized (profiles) {
            return profiles.computeIfAbsent(name, Profile::new);
        }
    }

    /** A named profile, answering as the provider's ProfileBoundaryInterface object. */
    public static final class Profile implements InvocationHandler {
        public final String name;
        public final CookieManager cookieManager = new ProfileCookieManager();
        public final ServiceWorkers serviceWorkers = new ServiceWorkers();

        Profile(String name) {
            this.name = name;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) {
            switch (method.getName()) {
                case "getName":
                    return name;
                case "getCookieManager":
                    return cookieManager;
                case "getServiceWorkerController":
                    return serviceWorkers;
                // Other profile methods, such as geolocation permissions or web storage, throw
                // here, whereas a real provider's profile answers them.
                default:
                    throw new UnsupportedOperationException(method.getName());
            }
        }
    }

    /** A profile's cookie policy; nothing is stored, as the host's web views load no pages. */
    static final class ProfileCookieManager extends CookieManager {
        boolean acceptCookie = true;
        final Map<WebView, Boolean> thirdParty = new WeakHashMap<>();

        @Override public void setAcceptCookie(boolean accept) { acceptCookie = accept; }
        @Override public boolean acceptCookie() { return acceptCookie; }
        @Override public void setAcceptThirdPartyCookies(WebView view, boolean accept) { thirdParty.put(view, accept); }
        @Override public boolean acceptThirdPartyCookies(WebView view) { return Boolean.TRUE.equals(thirdParty.get(view)); }
        /**
         * flush returns at once with nothing written, and the cookie reads, writes and removals
         * below throw, unlike the platform CookieManager, which stores cookies.
         */
        @Override public void flush() {}
        @Override public void setCookie(String url, String value) { throw new UnsupportedOperationException(); }
        @Override public void setCookie(String url, String value, ValueCallback<Boolean> callback) { throw new UnsupportedOperationException(); }
        @Override public String getCookie(String url) { throw new UnsupportedOperationException(); }
        @Override public String getCookie(String url, boolean privateBrowsing) { throw new UnsupportedOperationException(); }
        @Override public void removeSessionCookie() { throw new UnsupportedOperationException(); }
        @Override public void removeSessionCookies(ValueCallback<Boolean> callback) { throw new UnsupportedOperationException(); }
        @Override public void removeAllCookie() { throw new UnsupportedOperationException(); }
        @Override public void removeAllCookies(ValueCallback<Boolean> callback) { throw new UnsupportedOperationException(); }
        @Override public boolean hasCookies() { throw new UnsupportedOperationException(); }
        @Override public boolean hasCookies(boolean privateBrowsing) { throw new UnsupportedOperationException(); }
        @Override public void removeExpiredCookie() { throw new UnsupportedOperationException(); }
        @Override protected boolean allowFileSchemeCookiesImpl() { throw new UnsupportedOperationException(); }
        @Override protected void setAcceptFileSchemeCookiesImpl(boolean accept) { throw new UnsupportedOperationException(); }
    }

    /** A profile's (or the process's) service-worker controller and its settings. */
    public static final class ServiceWorkers extends ServiceWorkerController {
        public final Settings settings = new Settings();
        public ServiceWorkerClient client;

        @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return settings; }
        @Override public void setServiceWorkerClient(ServiceWorkerClient client) { this.client = client; }
    }

    public static final class Settings extends ServiceWorkerWebSettings {
        public int cacheMode = WebSettings.LOAD_DEFAULT;
        public boolean contentAccess = true;
        public boolean fileAccess = true;
        public boolean blockNetworkLoads;

        @Override public void setCacheMode(int mode) { cacheMode = mode; }
        @Override public int getCacheMode() { return cacheMode; }
        @Override public void setAllowContentAccess(boolean allow) { contentAccess = allow; }
        @Override public boolean getAllowContentAccess() { return contentAccess; }
        @Override public void setAllowFileAccess(boolean allow) { fileAccess = allow; }
        @Override public boolean getAllowFileAccess() { return fileAccess; }
        @Override public void setBlockNetworkLoads(boolean block) { blockNetworkLoads = block; }
        @Override public boolean getBlockNetworkLoads() { return blockNetworkLoads; }
    }
}
