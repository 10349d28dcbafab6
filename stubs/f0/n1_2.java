// Stand-in for AndroidX's WindowInsetsCompat (renamed): field a answers f(typeMask) with the
// insets of those types; b is the top inset.
package f0;

import android.os.Build;
import android.view.WindowInsets;

public final class n1_2 {
    public final Impl a;

    public n1_2(WindowInsets insets) {
        this.a = new Impl(insets);
    }

    public static final class Impl {
        public final WindowInsets insets;

        Impl(WindowInsets insets) {
            this.insets = insets;
        }

        /** typeMask uses AndroidX's type bits; the callers ask for 1 (status bars) and 128 (display cutout). */
        public Insets f(int typeMask) {
            if (Build.VERSION.SDK_INT < 30) return new Insets(insets.getSystemWindowInsetTop());
            int types = 0;
            if ((typeMask & 1) != 0) types |= WindowInsets.Type.statusBars();
            if ((typeMask & 128) != 0) types |= WindowInsets.Type.displayCutout();
            return new Insets(insets.getInsets(types).top);
        }
    }

    public static final class Insets {
        public final int b;

        public Insets(int top) {
            this.b = top;
        }
    }
}
