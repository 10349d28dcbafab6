package androidx.activity;

/**
 * Runs one of several steps on a target chosen by mode.
 */
public final class n_2 implements Runnable {
    public final int mode;
    public final Object target;

    public n_2(int mode, Object target) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public void run() {
        switch (mode) {
            case 6:
                // MODE 6: typeface result (library leftover)
                return;
            case 7:
                // MODE 7: CalendarAppearance apply
                ((app.bridge.AppearanceModule) target).applyAppearance();
                return;
            case 8: {
                // MODE 8: CalendarUpdater dismiss dialog
                android.app.AlertDialog dialog = ((app.bridge.SignInState) target).dialog;
                if (dialog != null) dialog.dismiss();
                return;
            }
            default:
                // MODE 9: CalendarUpdater stale-file cleanup
                try {
                    ((cn.velvevo.calendar.CalendarUpdaterPlugin) target).deleteStaleFiles();
                } catch (java.io.IOException ignored) {
                    // Cleanup is retried on the next load.
                }
                return;
        }
    }
}
