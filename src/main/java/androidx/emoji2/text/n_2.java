package androidx.emoji2.text;

/**
 * Runs one of several plugin steps chosen by mode. Each mode casts a, b and c to its own types.
 */
public final class n_2 implements Runnable {
    public final Object a;
    public final Object b;
    public final Object c;
    public final int mode;

    public n_2(Object a, Object b, Object c, int mode) {
        this.a = a;
        this.b = b;
        this.c = c;
        this.mode = mode;
    }

    @Override
    public void run() {
        switch (mode) {
            case 3:
                // MODE 3: CalendarUpdater confirm -> start DownloadUpdateTask
                return;
            case 4:
                // MODE 4: CalendarWidgets.publish
                return;
            case 5:
                // MODE 5: NotebookBrowser gate
                return;
            case 6:
                // MODE 6: ObservationExport copy into document
                return;
            case 7:
                // MODE 7: ObservationExport open picker
                return;
            default:
                // MODE 8: StarFinderSensors location timeout
                return;
        }
    }
}
