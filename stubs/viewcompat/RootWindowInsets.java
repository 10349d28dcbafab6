// Stand-in for AndroidX ViewCompat.getRootWindowInsets and the WindowInsetsCompat it returns (the
// real ViewCompat needs androidx.core's R class, which this build doesn't generate).
package viewcompat;

import android.os.Build;
import android.view.View;
import android.view.WindowInsets;

import androidx.core.graphics.Insets;

public final class RootWindowInsets {
    public final WindowInsets insets;

    RootWindowInsets(WindowInsets insets) {
        this.insets = insets;
    }

    /** The insets of the window the view is attached to, or null while it is detached. */
    public static RootWindowInsets of(View view) {
        WindowInsets insets = view.getRootWindowInsets();
        return insets == null ? null : new RootWindowInsets(insets);
    }

    /** typeMask uses AndroidX's type bits; the callers ask for 1 (status bars) and 128 (display cutout). */
    public Insets getInsets(int typeMask) {
        if (Build.VERSION.SDK_INT < 30) return Insets.of(0, insets.getSystemWindowInsetTop(), 0, 0);
        int types = 0;
        if ((typeMask & 1) != 0) types |= WindowInsets.Type.statusBars();
        if ((typeMask & 128) != 0) types |= WindowInsets.Type.displayCutout();
        return Insets.toCompatInsets(insets.getInsets(types));
    }
}
