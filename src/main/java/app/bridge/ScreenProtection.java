/*
 * Toggles FLAG_SECURE on a window and posts every window change to the UI thread as a runnable
 * built with a kind code. Each entry point reads its activity from a.b and does nothing when that
 * is null. setProtected checks its enabled argument and the activity before handing the Boolean to
 * a PluginTask; otherwise it passes call.g a message and an error code.
 */
package app.bridge;

import android.app.Activity;
import android.view.Window;
import android.view.WindowManager;

@app.plugin.annotation.PluginAnnotation(name = "ChartProtection")
public class ScreenProtection extends app.plugin.task.Plugin {
  public ProtectionStateMachine protectionState;
  public volatile boolean paused;
  public Window window;

  public static void setFlagSecure(Window currentWindow, boolean enabled) {
    // Returns early when the flag already matches, so the window never gets a redundant addFlags
    // or clearFlags call.
    if (isFlagSecure(currentWindow) == enabled) return;
    if (enabled) {
      currentWindow.addFlags(WindowManager.LayoutParams.FLAG_SECURE);
    } else {
      currentWindow.clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
    }
  }

  public static boolean isFlagSecure(Window currentWindow) {
    // Masks the window's layout flags with FLAG_SECURE; any nonzero result means the flag is set.
    return (currentWindow.getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0;
  }

  @Override
  public final void e() {
    // paused is set before the activity check, so it is recorded even when nothing gets posted.
    paused = true;
    Activity activity = a.b;
    if (activity == null) return;
    activity.runOnUiThread(new WindowUpdateRunnable(this, activity, 1));
  }

  @Override
  public final void g() {
    Activity activity = a.b;
    if (activity == null) return;
    activity.runOnUiThread(new WindowStateRunnable(this, 0));
  }

  @Override
  public final void h() {
    Activity activity = a.b;
    if (activity == null) return;
    activity.runOnUiThread(new WindowStateRunnable(this, 1));
  }

  @Override
  public final void k() {
    Activity activity = a.b;
    if (activity == null) return;
    activity.runOnUiThread(new WindowUpdateRunnable(this, activity, 0));
  }

  @app.plugin.task.PluginMethod
  public void setProtected(app.plugin.task.PluginCall call) {
    Object rawValue = call.e.opt("enabled");
    // Anything other than a Boolean stops here before any window work, including a missing value
    // or the string "true".
    if (!(rawValue instanceof Boolean)) {
      call.g("enabled must be a boolean.", "INVALID_ARGUMENT", null);
      return;
    }
    Activity activity = a.b;
    if (activity == null) {
      call.g("The activity window is unavailable.", "PROTECTION_UNAVAILABLE", null);
      return;
    }
    // The instanceof check above guarantees the Boolean cast, and the value is read here, off the
    // UI thread.
    activity.runOnUiThread(
        new app.plugin.task.PluginTask(this, activity, call, (Boolean) rawValue, 6));
  }
}
