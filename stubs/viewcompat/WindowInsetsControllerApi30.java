// Stand-in for AndroidX's WindowInsetsControllerCompat implementations (renamed): mode 1 drives the
// window's WindowInsetsController (API 30+), mode 0 the decor view's system UI flags.
package viewcompat;

import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowInsetsController;

import support.ConfigHolder;

public class WindowInsetsControllerApi30 extends j2.WindowInsetsControllerImpl {
    public final Window window;
    public final ConfigHolder softwareKeyboard;
    public final int mode;

    public WindowInsetsControllerApi30(Window window, ConfigHolder softwareKeyboard, int mode) {
        this.window = window;
        this.softwareKeyboard = softwareKeyboard;
        this.mode = mode;
    }

    @Override
    public void l(boolean light) {
        if (mode == 1) {
            setAppearance(WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS, light);
        } else if (Build.VERSION.SDK_INT >= 23) {
            setSystemUiFlag(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR, light);
        }
    }

    @Override
    public void k(boolean light) {
        if (mode == 1) {
            setAppearance(WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS, light);
        } else if (Build.VERSION.SDK_INT >= 26) {
            setSystemUiFlag(View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR, light);
        }
    }

    private void setAppearance(int appearance, boolean on) {
        WindowInsetsController controller = window.getInsetsController();
        if (controller != null) controller.setSystemBarsAppearance(on ? appearance : 0, appearance);
    }

    private void setSystemUiFlag(int flag, boolean on) {
        View decor = window.getDecorView();
        int flags = decor.getSystemUiVisibility();
        decor.setSystemUiVisibility(on ? flags | flag : flags & ~flag);
    }
}
