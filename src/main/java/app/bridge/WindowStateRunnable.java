/*
 * A posted task that withdraws (mode 0) or places (any other mode) a secure-window request on the
 * controller's ProtectionStateMachine. It then writes the result of state.resolve, given the
 * window's current secure flag, back through ScreenProtection.setFlagSecure. It does nothing while
 * the controller is paused or is not bound to a state and window.
 */
package app.bridge;

import android.view.Window;

public final class WindowStateRunnable implements Runnable {
    public final ScreenProtection controller;
    public final int mode;

    public WindowStateRunnable(ScreenProtection controller, int mode) {
        this.controller = controller;
        this.mode = mode;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0:
                final ScreenProtection controller = this.controller;
                if (!controller.paused && controller.protectionState != null
                        && controller.window != null) {
                    final ProtectionStateMachine state = controller.protectionState;
                    final Window window = controller.window;
                    final boolean actual = ScreenProtection.isFlagSecure(window);
                    // requested is changed before resolve is called, so the new request shapes the
                    // flag that is applied.
                    state.requested = false;
                    ScreenProtection.setFlagSecure(window, state.resolve(actual));
                }
                    break;
            default:
                final ScreenProtection controller1 = this.controller;
                if (!controller1.paused && controller1.protectionState != null
                        && controller1.window != null) {
                    final ProtectionStateMachine state = controller1.protectionState;
                    final Window window = controller1.window;
                    final boolean actual = ScreenProtection.isFlagSecure(window);
                    // Same steps as mode 0, but the request is switched on.
                    state.requested = true;
                    ScreenProtection.setFlagSecure(window, state.resolve(actual));
                }
                       break;
        }
    }
}
