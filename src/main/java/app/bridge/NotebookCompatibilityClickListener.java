/*
 * Click handler for the compatibility screen: action 0 finishes the activity, any other action
 * retries loading.
 */
package app.bridge;

import android.view.View;

import cn.velvevo.calendar.NotebookCompatibilityActivity;

public final class NotebookCompatibilityClickListener implements View.OnClickListener {
  public final int action;
  public final NotebookCompatibilityActivity activity;

  public NotebookCompatibilityClickListener(NotebookCompatibilityActivity activity, int action) {
    this.action = action;
    this.activity = activity;
  }

  @Override
  public void onClick(View view) {
    switch (action) {
      case 0:
        boolean ready = NotebookCompatibilityActivity.compatReady;
        activity.finish();
        return;
      default:
        // With no web container the activity reloads from its intent; if the current URL is not
        // valid HTTPS it navigates back to the stored currentUrl; otherwise it clears the error,
        // marks loading, reloads and calls notifyChanged.
        ManagedWebView webContainer = activity.webContainer;
        if (webContainer == null) {
          activity.loadFromIntent(activity.getIntent());
        } else if (!AppHelpers.isValidHttpsUrl(webContainer.getUrl())) {
          webContainer.navigateTo(webContainer.currentUrl);
        } else {
          webContainer.errorCode = null;
          webContainer.loading = true;
          webContainer.reload();
          webContainer.notifyChanged();
        }
        return;
    }
  }
}
