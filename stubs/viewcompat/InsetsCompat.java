// Stand-in for AndroidX ViewCompat.setOnApplyWindowInsetsListener (renamed).
package viewcompat;

import android.view.View;

public final class InsetsCompat {
    public static void setInsetsListener(View view, InsetsListener listener) {
        view.setOnApplyWindowInsetsListener(listener);
    }
}
