// Stands in for AndroidX ViewCompat.performReceiveContent: returns the part not consumed.
package compat;

import android.os.Build;
import android.view.ContentInfo;
import android.view.View;

public final class ViewContent {
    public static Object performReceiveContent(View view, Object payload) {
        return Build.VERSION.SDK_INT >= 31 ? view.performReceiveContent((ContentInfo) payload) : payload;
    }
}
