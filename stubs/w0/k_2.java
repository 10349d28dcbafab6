// Stand-in for AndroidX webkit's ApiFeature / StartupApiFeature (renamed): one feature, supported
// when the WebView provider reports it.
package w0;

import android.content.Context;

import webkit.WebViewProvider;

public final class k_2 {
    public final String name;

    public k_2(String name) {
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
