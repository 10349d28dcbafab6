// Stand-in for AndroidX WindowCompat.setDecorFitsSystemWindows(window, false) (renamed), per API
// level: the window lays its content out behind the system bars.
package viewcompat;

import android.view.View;
import android.view.Window;

public final class WindowModes {
    public static void applyApi35(Window window) {
        window.setDecorFitsSystemWindows(false);
    }

    public static void applyApi30(Window window) {
        View decorView = window.getDecorView();
        decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        window.setDecorFitsSystemWindows(false);
    }
}
