/*
 * Binds ScreenProtection to an activity's window or releases it. Mode 0 binds: unless the
 * controller is paused, it stores a state machine and the window, then applies the resolved secure
 * flag. Any other mode releases: it finds a state machine on the controller or on a MainActivity,
 * applies setEnabled(false, current flag), and then clears both controller fields, even if nothing
 * could be applied.
 */
package app.bridge;

import android.app.Activity;
import android.view.Window;

import cn.velvevo.calendar.MainActivity;

public final class WindowUpdateRunnable implements Runnable {
    public final ScreenProtection controller;
    public final Activity activity;
    public final int mode;

    public WindowUpdateRunnable(ScreenProtection controller, Activity activity, int mode) {
        this.controller = controller;
        this.activity = activity;
        this.mode = mode;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0:
                final ScreenProtection controller = this.controller;
                final Activity activity = this.activity;
                        // While paused nothing is stored, so a later release falls back to the
                        // activity's own window and state.
                        if (!controller.paused) {
                                        // A MainActivity shares its protectionStateMachine; any
                                        // other activity gets a new state machine.
                                        controller.protectionState = activity instanceof MainActivity
                                ? ((MainActivity) activity).protectionStateMachine
                                : new ProtectionStateMachine();
                        controller.window = activity.getWindow();
                        if (controller.window != null) {
                            final ProtectionStateMachine state = controller.protectionState;
                            final Window window = controller.window;
                            ScreenProtection.setFlagSecure(window, state.resolve(
                                    ScreenProtection.isFlagSecure(window)));
                        }
                    }
                    break;
            default:
                final ScreenProtection controller1 = this.controller;
            final Activity activity1 = this.activity;
            // Falling back to the MainActivity's machine lets a release work even if binding never
            // stored one. For other activities the flag is then left unchanged.
            ProtectionStateMachine state = controller1.protectionState;
                if (state == null) {
                state = activity1 instanceof MainActivity
                        ? ((MainActivity) activity1).protectionStateMachine
                        : null;
            }
            // The window stored at binding time is preferred over whatever the activity returns
            // now.
            final Window window = controller1.window != null
                    ? controller1.window
                    : activity1.getWindow();
            if (state != null && window != null) {
                ScreenProtection.setFlagSecure(window, state.setEnabled(false,
                        ScreenProtection.isFlagSecure(window)));
            }
            // Cleared in every case, so WindowStateRunnable does nothing until the next bind.
            controller1.window = null;
            controller1.protectionState = null;
        }
    }
}
