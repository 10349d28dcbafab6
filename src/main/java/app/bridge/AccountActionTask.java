/*
 * Runs one of two account actions for CalendarAccountPlugin, chosen by mode. Both first check
 * isSameOriginRequest on the host and stop with INVALID_ORIGIN when it fails. Mode 0 opens the
 * account administration page in a browser and answers opened=true, or BROWSER_UNAVAILABLE if
 * starting the activity throws. Any other mode starts a sign-in: it registers a new SignInSession
 * as the host's pending one, arms its timeout and hands the rest to the executor.
 */
package app.bridge;

import android.content.Intent;
import android.net.Uri;

public final class AccountActionTask implements Runnable {
  public final int mode;
  public final CalendarAccountPlugin host;
  public final app.plugin.task.PluginCall request;

  public AccountActionTask(CalendarAccountPlugin host, app.plugin.task.PluginCall request, int mode) {
    this.mode = mode;
    this.host = host;
    this.request = request;
  }

  @Override
  public void run() {
    switch (mode) {
      case 0:
        {
          if (!CalendarAccountPlugin.isSameOriginRequest(host.a)) {
            request.g("Only the installed app may access accounts.", "INVALID_ORIGIN", null);
            return;
          }
          try {
            Intent intent =
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://api.service.example/admin"));
            // CATEGORY_BROWSABLE restricts resolution to activities that declare themselves
            // browsable, so the page goes to a browser rather than any ACTION_VIEW handler.
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            host.a.b.startActivity(intent);
            app.plugin.task.JsResult result = new app.plugin.task.JsResult();
            result.g("opened", true);
            request.i(result);
          } catch (Exception e) {
            request.g("A browser is required to open account administration.", "BROWSER_UNAVAILABLE", null);
          }
          return;
        }
      default:
        if (!CalendarAccountPlugin.isSameOriginRequest(host.a)) {
          request.g("Only the installed app may access accounts.", "INVALID_ORIGIN", null);
          return;
        }
        SignInSession session = new SignInSession(host, request);
        // The displaced session is failed with LOGIN_CANCELLED; its fail only clears pendingResult
        // while it still holds itself, so the new session stays registered.
        SignInSession previous = host.pendingResult.getAndSet(session);
        if (previous != null) {
          previous.fail("A newer sign-in attempt replaced this one.", "LOGIN_CANCELLED");
        }
        // The 30000 ms delay matches the session's own deadline, so the timeout fires about when
        // isActive turns false.
        host.mainHandler.postDelayed(session.timeoutTask, 30000L);
        host.executor.execute(new androidx.activity.DeferredTask(host, session, 5));
        return;
    }
  }
}
