// Stands in for AndroidX WebViewCompat.getCurrentWebViewPackage.
package webkit;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.webkit.WebView;

public final class WebViewInfo {
    public static PackageInfo getCurrentPackage(Context context) {
        // Ignores context, which AndroidX needs below API 26.
        return WebView.getCurrentWebViewPackage();
    }
}
