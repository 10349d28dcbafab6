// Stand-in for AndroidX webkit's WebViewCompat (in a renamed package): the provider adapter of a web view.
package v0;

import android.webkit.WebView;

import org.chromium.support_lib_boundary.WebViewProviderBoundaryInterface;

import webkit.WebViewProvider;

public final class WebViewCompat {
    public static Adapter d(WebView view) {
        return new Adapter(WebViewProvider.forWebView(view));
    }

    /** Stand-in for WebViewProviderAdapter: the provider's boundary object for one web view. */
    public static final class Adapter {
        public final WebViewProviderBoundaryInterface a;

        Adapter(WebViewProviderBoundaryInterface provider) {
            this.a = provider;
        }
    }
}
