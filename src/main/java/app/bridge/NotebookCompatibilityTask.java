/*
 * Updates the compatibility activity's status message. Mode 0 reflects the web container's error
 * or loading state, and any other mode releases the web view and shows the unavailable message.
 */
package app.bridge;

import android.view.View;

import cn.velvevo.calendar.NotebookCompatibilityActivity;
import cn.velvevo.calendar.R;

public final class NotebookCompatibilityTask implements Runnable {
  public final int mode;
  public final NotebookCompatibilityActivity activity;

  public NotebookCompatibilityTask(NotebookCompatibilityActivity activity, int mode) {
    this.mode = mode;
    this.activity = activity;
  }

  @Override
  public void run() {
    switch (mode) {
      case 0:
        ManagedWebView webContainer = activity.webContainer;
        if (webContainer != null) {
          String error = webContainer.errorCode;
          // Errors win over loading: SSL_ERROR and NAVIGATION_BLOCKED get their own messages, any
          // other code the generic failure, and only with no error does loading show; with
          // neither, the message is hidden. Without a container nothing changes.
          if ("SSL_ERROR".equals(error)) {
            activity.showMessage(R.string.notebook_compat_certificate_error);
          } else if ("NAVIGATION_BLOCKED".equals(error)) {
            activity.showMessage(R.string.notebook_compat_https_required);
          } else if (error != null) {
            activity.showMessage(R.string.notebook_compat_load_failed);
          } else if (activity.webContainer.loading) {
            activity.showMessage(R.string.notebook_compat_loading);
          } else {
            activity.messageView.setVisibility(View.GONE);
          }
        }
        return;
      default:
        boolean ready = NotebookCompatibilityActivity.compatReady;
        activity.releaseWebView();
        activity.showMessage(R.string.notebook_compat_unavailable);
        return;
    }
  }
}
