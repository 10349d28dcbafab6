// Stand-in for AndroidX's WindowInsetsControllerCompat API 26 implementation (renamed): the decor
// view's light status-bar and navigation-bar flags.
package viewcompat;

import android.view.Window;

import support.ConfigHolder;

public class WindowInsetsControllerApi26 extends WindowInsetsControllerApi30 {
    public WindowInsetsControllerApi26(Window window, ConfigHolder softwareKeyboard, int mode) {
        super(window, softwareKeyboard, mode);
    }
}
