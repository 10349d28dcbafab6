// Stand-in for AndroidX webkit's WebViewFeature (in a renamed package).
package k1;

import android.content.Context;

import webkit.WebViewProvider;

public final class WebViewFeature {
    /** isFeatureSupported. */
    public static boolean k(String feature) {
        return WebViewProvider.supports(feature);
    }

    /** isStartupFeatureSupported(context, STARTUP_FEATURE_SET_DATA_DIRECTORY_SUFFIX). */
    public static boolean l(Context context) {
        return w0.WebViewFeatureInternal.b.a(context);
    }
}
