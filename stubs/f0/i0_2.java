// Stand-in for AndroidX's ViewCompat (renamed): the root window insets of a view.
package f0;

import android.view.View;
import android.view.WindowInsets;

public final class i0_2 {
    /** The insets of the window the view is attached to, or null while it is detached. */
    public static n1_2 a(View view) {
        WindowInsets insets = view.getRootWindowInsets();
        return insets == null ? null : new n1_2(insets);
    }
}
