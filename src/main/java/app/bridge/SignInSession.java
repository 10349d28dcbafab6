/*
 * One pending sign-in request with a 30-second deadline, tied to the host's pendingResult slot;
 * fail and succeed end it and answer the request.
 */
package app.bridge;

import android.os.SystemClock;

import java.util.concurrent.atomic.AtomicBoolean;

public final class SignInSession {
  public volatile String state;
  public final CalendarAccountPlugin host;
  public final long deadline;
  public final AtomicBoolean completed;
  public final SignInTimeoutTask timeoutTask;
  public final app.plugin.task.PluginCall request;

  public SignInSession(CalendarAccountPlugin host, app.plugin.task.PluginCall request) {
    this.host = host;
    deadline = SystemClock.elapsedRealtime() + 30000L;
    completed = new AtomicBoolean();
    timeoutTask = new SignInTimeoutTask(this, 0);
    this.request = request;
  }

  /**
   * Inactive as soon as a newer session has taken the slot, it has completed, or its deadline has
   * passed.
   */
  public boolean isActive() {
    return host.pendingResult.get() == this
        && !completed.get()
        && SystemClock.elapsedRealtime() < deadline;
  }

  public void fail(String message, String error) {
    // The shared completed flag makes fail and succeed one-shot: only the first of them answers
    // the request.
    if (!completed.compareAndSet(false, true)) {
      return;
    }
    host.mainHandler.removeCallbacks(timeoutTask);
    // Clears the slot only if it still holds this session, so a newer session that replaced it
    // stays registered.
    host.pendingResult.compareAndSet(this, null);
    request.g(message, error, null);
    // Mode 1 of SignInTimeoutTask then removes the stored pending entry, if it matches this
    // session's state.
    host.executor.execute(new SignInTimeoutTask(this, 1));
  }

  public void succeed(String presentation) {
    if (!completed.compareAndSet(false, true)) {
      return;
    }
    host.mainHandler.removeCallbacks(timeoutTask);
    host.pendingResult.compareAndSet(this, null);
    app.plugin.task.JsResult result = new app.plugin.task.JsResult();
    result.g("started", true);
    result.f("presentation", presentation);
    request.i(result);
  }
}
