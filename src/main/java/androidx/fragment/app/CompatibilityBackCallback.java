package androidx.fragment.app;

import androidx.activity.OnBackPressedCallback;

import app.bridge.ManagedWebView;

import cn.velvevo.calendar.NotebookCompatibilityActivity;

/**
 * Back in the compatibility screen goes back in the page while it has history, and otherwise
 * closes the screen.
 */
public final class CompatibilityBackCallback extends OnBackPressedCallback {
    public final NotebookCompatibilityActivity activity;

    public CompatibilityBackCallback(NotebookCompatibilityActivity activity) {
        super(true);
        this.activity = activity;
    }

    @Override
    public void handleOnBackPressed() {
        ManagedWebView webContainer = activity.webContainer;
        if (webContainer != null && webContainer.canGoBack()) {
            // As with refresh, the error is cleared and loading set before listeners are notified.
            webContainer.errorCode = null;
            webContainer.loading = true;
            webContainer.goBack();
            webContainer.notifyChanged();
        } else {
            activity.finish();
        }
    }
}
