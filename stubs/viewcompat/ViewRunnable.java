// Stand-in for AndroidX's view action runnable (renamed): mode 1 asks the view to dispatch its
// window insets again.
package viewcompat;

import android.view.View;

public final class ViewRunnable implements Runnable {
    public final View view;
    public final int mode;

    public ViewRunnable(View view, int mode) {
        this.view = view;
        this.mode = mode;
    }

    @Override
    public void run() {
        switch (mode) {
            case 1:
                view.requestApplyInsets();
                break;
        }
    }
}
