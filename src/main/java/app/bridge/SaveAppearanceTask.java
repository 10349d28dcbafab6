/*
 * Applies a chosen appearance to an AppearanceModule and saves palette and mode to the preferences
 * file CalendarDrawHelper reads. It then reapplies the appearance, refreshes the widget and
 * resolves the plugin call.
 */
package app.bridge;

public final class SaveAppearanceTask implements Runnable {

  public final AppearanceModule owner;
  public final boolean darkMode;
  public final int sizeMode;
  public final String palette;
  public final String mode;
  public final app.plugin.task.PluginCall callback;

  public SaveAppearanceTask(AppearanceModule owner, boolean darkMode, int sizeMode, String palette, String mode, app.plugin.task.PluginCall callback) {
    this.owner = owner;
    this.darkMode = darkMode;
    this.sizeMode = sizeMode;
    this.palette = palette;
    this.mode = mode;
    this.callback = callback;
  }

  @Override
  public void run() {
    owner.dark = darkMode;
    owner.palette = sizeMode;
    // apply() writes in the background. The values are visible in memory right away, so the widget
    // refresh below already sees them.
    owner.a.b.getSharedPreferences("calendar-appearance", android.content.Context.MODE_PRIVATE).edit().putString("palette", palette).putString("mode", mode).apply();
    owner.applyAppearance();
    // Refresh the widget with the saved appearance.
    CalendarWidgetProvider.updateInBackground(owner.a.b, null);
    // The call is resolved with no data.
    callback.h();
  }
}
