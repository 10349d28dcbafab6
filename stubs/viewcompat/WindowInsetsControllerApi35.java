// Stand-in for AndroidX's WindowInsetsControllerCompat API 35 implementation (renamed); on the
// platform it works like the API 30 one.
package viewcompat;

import android.view.Window;

import support.ConfigHolder;

public class WindowInsetsControllerApi35 extends WindowInsetsControllerApi30 {
    public WindowInsetsControllerApi35(Window window, ConfigHolder softwareKeyboard, int mode) {
        super(window, softwareKeyboard, mode);
    }
}
