package androidx.activity;

import android.app.AlertDialog;

import app.bridge.AppearanceModule;
import app.bridge.SignInState;

import cn.velvevo.calendar.CalendarUpdaterPlugin;

import java.io.IOException;

/**
 * Runs one of several steps on a target chosen by mode.
 */
public final class TargetTask implements Runnable {
    public final int mode;
    public final Object target;

    public TargetTask(int mode, Object target) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public void run() {
        switch (mode) {
            case 6:
                // The typeface result needs nothing further here.
                return;
            case 7:
                ((AppearanceModule) target).applyAppearance();
                return;
            case 8: {
                AlertDialog dialog = ((SignInState) target).dialog;
                if (dialog != null) dialog.dismiss();
                return;
            }
            default:
                try {
                    ((CalendarUpdaterPlugin) target).deleteStaleFiles();
                } catch (IOException ignored) {
                    // Cleanup is retried on the next load.
                }
                return;
        }
    }
}
