// Stand-in for AndroidX OnBackPressedDispatcher: back goes to the newest enabled
// callback, or to the activity's own back handling when none is enabled.
package androidx.activity;

import java.util.ArrayDeque;

public final class OnBackPressedDispatcher {
    public final Runnable fallback;
    public final ArrayDeque<OnBackPressedCallback> callbacks = new ArrayDeque<>();

    public OnBackPressedDispatcher(Runnable fallback) {
        this.fallback = fallback;
    }

    /** addCallback(owner, callback); the dispatcher lives as long as its activity, the owner. */
    public void a(Object owner, OnBackPressedCallback callback) {
        callbacks.addFirst(callback);
    }

    public void onBackPressed() {
        for (OnBackPressedCallback callback : callbacks) {
            if (callback.enabled) {
                callback.handleOnBackPressed();
                return;
            }
        }
        fallback.run();
    }
}
