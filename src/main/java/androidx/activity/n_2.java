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
                return;
            case 8:
                // MODE 8: CalendarUpdater dismiss dialog
                return;
            default:
                // MODE 9: CalendarUpdater stale-file cleanup
                return;
        }
    }
}
