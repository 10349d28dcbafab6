// Stand-in for AndroidX webkit's ApiFeature / StartupApiFeature (in a renamed package): one feature, supported
// when the WebView provider reports it.
package w0;

import android.content.Context;

import webkit.WebViewProvider;

public final class ApiFeature {
    public final String name;

    public ApiFeature(String name) {
        this.name = name;
    }

    /** isSupportedByWebView. */
    public boolean b() {
        return WebViewProvider.supports(name);
    }

    /** A startup feature's isSupported(Context). */
    public boolean a(Context context) {
        return WebViewProvider.supports(name);
    }
}
