/*
 * Exposes reminder scheduling to the plugin bridge. The schedule call passes a reminder list to
 * scheduleReminders. That method checks the list and stores it as JSON in the
 * calendar-reminder-schedule preferences. It then cancels the alarms of the previously stored
 * list, drops active anniversary notifications no longer listed, and sets one wake-up alarm per
 * future reminder. The static helpers need only a Context. LOCK serializes reads and rewrites of
 * the stored schedule in scheduleReminders and getPermissionStatus. PendingIntents use the
 * reminder id as request code, so a stored entry rebuilt later matches the alarm set for the same
 * id.
 */
package app.bridge;

import android.Manifest;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import app.notify.NotificationHelper;
import app.plugin.task.PermissionState;
import app.plugin.task.Plugin;
import app.plugin.task.PluginCall;
import app.plugin.task.PluginMethod;
import app.plugin.task.JSArray;
import app.plugin.task.JsResult;
import app.plugin.annotation.PluginAnnotation;
import annotation.PermissionAnnotation;
import annotation.PermissionCallback;

import cn.velvevo.calendar.ReminderReceiver;

import java.util.GregorianCalendar;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@PluginAnnotation(name = "CalendarReminders", permissions = @PermissionAnnotation(alias = "notifications", strings = Manifest.permission.POST_NOTIFICATIONS))
public class CalendarReminders extends Plugin {
  /**
   * Monitor that guards the stored schedule; because it is public, other classes can synchronize
   * on the same object.
   */
  public static final Object LOCK = new Object();

  /**
   * Rebuilds each entry's PendingIntent with the same request code, target and action that
   * createReminderIntent used when scheduling, so AlarmManager can match and drop the alarm, then
   * cancels the PendingIntent itself. Null entries are skipped, and the PendingIntent cancel still
   * runs if no AlarmManager is available.
   */
  public static void cancelAlarms(Context context, JSONArray schedule) {
    var manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    for (var i = 0; i < schedule.length(); i++) {
      var reminder = schedule.optJSONObject(i);
      if (reminder == null) continue;
      var pendingIntent = createReminderIntent(context, reminder);
      if (manager != null) manager.cancel(pendingIntent);
      pendingIntent.cancel();
    }
  }

  /**
   * Cancels active notifications whose tag starts with anniversary: but matches no listed
   * reminder. Tags are anniversary: plus sourceId, which defaults to calendar; e.g. entries with
   * sourceId b1 and with none expect anniversary:b1 and anniversary:calendar. Untagged
   * notifications and other prefixes are left alone.
   */
  public static void cancelStaleNotifications(Context context, JSONArray schedule) {
    var manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    if (manager == null) return;
    var expectedTags = new HashSet<String>();
    for (var i = 0; i < schedule.length(); i++) {
      var reminder = schedule.optJSONObject(i);
      if (reminder == null) continue;
      expectedTags.add("anniversary:" + reminder.optString("sourceId", "calendar"));
    }
    for (var notification : manager.getActiveNotifications()) {
      var tag = notification.getTag();
      if (tag == null || !tag.startsWith("anniversary:") || expectedTags.contains(tag)) continue;
      manager.cancel(tag, notification.getId());
    }
  }

  /**
   * Channels exist only from API 26. Creating a channel that already exists is allowed, so this
   * can run on load and before every scheduling pass.
   */
  public static void ensureChannel(Context context) {
    var manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    if (manager != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      var channel = NotificationHelper.createChannel();
      NotificationHelper.setChannelDescription(channel);
      manager.createNotificationChannel(channel);
    }
  }

  @Override
  public final void k() {
    // Ensures the reminder channel exists whenever this override runs.
    ensureChannel(a.b);
  }

  @PluginMethod
  public void status(PluginCall call) {
    call.i(getPermissionStatus(a.b));
  }

  @PluginMethod
  public void requestPermission(PluginCall call) {
    // On API 33+ with the notifications alias not granted, records that a request was made before
    // asking, so getPermissionStatus then reports denied rather than prompt. permissionResult
    // receives the outcome; otherwise the current status is returned at once.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && c().get("notifications") != PermissionState.GRANTED) {
      a.b.getSharedPreferences("calendar-reminder-schedule", Context.MODE_PRIVATE).edit().putBoolean("notification-permission-requested", true).apply();
      m(new String[]{"notifications"}, call, "permissionResult");
    } else call.i(getPermissionStatus(a.b));
  }

  @PermissionCallback
  private void permissionResult(PluginCall call) {
    call.i(getPermissionStatus(a.b));
  }

  @PluginMethod
  public void schedule(PluginCall call) {
    // A missing reminders array fails immediately, but an empty one is valid and clears every
    // stored reminder and alarm.
    var reminders = call.b("reminders");
    if (reminders == null) {
      call.g("缺少提醒排程", null, null);
      return;
    }
    try {
      var scheduled = scheduleReminders(a.b, reminders);
      var status = getPermissionStatus(a.b);
      // Replaces the count from getPermissionStatus with the number just stored, which holds only
      // reminders whose at lay in the future.
      status.c("scheduled", scheduled);
      call.i(status);
    } catch (Exception exception) {
      call.g(exception.getMessage(), null, exception);
    }
  }

  @PluginMethod
  public void openSettings(PluginCall call) {
    try {
      // Tries the per-app notification settings screen first. If starting it throws, the app
      // details screen is tried, and the call is rejected only when both fail.
      var intent = new Intent(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS);
      intent.putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, a.b.getPackageName());
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      a.b.startActivity(intent);
      call.h();
    } catch (Exception ignored) {
      try {
        var intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + a.b.getPackageName()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        a.b.startActivity(intent);
        call.h();
      } catch (Exception exception) {
        call.g("无法打开系统设置", null, exception);
      }
    }
  }

  /**
   * Builds the status map. permission is granted when notifications can really be posted.
   * Otherwise it is denied below API 33, after a recorded request, or when the runtime permission
   * is held but notifications are blocked another way. It is prompt only on API 33+ before any
   * request.
   */
  public static JsResult getPermissionStatus(Context context) {
    var granted = hasNotificationPermission(context);
    var requestedPermission = context.getSharedPreferences("calendar-reminder-schedule", Context.MODE_PRIVATE).getBoolean("notification-permission-requested", false);
    var permission = granted
      ? "granted"
      : Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || requestedPermission || context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED ? "denied" : "prompt";
    var status = new JsResult();
    status.g("supported", true);
    status.g("granted", granted);
    status.f("permission", permission);
    status.g("exact", false);
    // Counts only stored reminders whose at is still ahead of now, so past entries drop out before
    // the schedule is rewritten.
    synchronized (LOCK) {
      var schedule = loadSchedule(context);
      var scheduled = 0;
      for (var i = 0; i < schedule.length(); i++) {
        var reminder = schedule.optJSONObject(i);
        if (reminder != null && reminder.optLong("at") > System.currentTimeMillis()) scheduled++;
      }
      status.c("scheduled", scheduled);
    }
    return status;
  }

  /**
   * True only when the runtime permission (API 33+), the app-wide notification switch and, from
   * API 26, the reminder channel all allow posting; a null channel counts as allowed.
   */
  public static boolean hasNotificationPermission(Context context) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) return false;
    var manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    if (manager == null || !manager.areNotificationsEnabled()) return false;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      var channel = NotificationHelper.getChannel(manager);
      return channel == null || channel.getImportance() != NotificationManager.IMPORTANCE_NONE;
    }
    return true;
  }

  /**
   * Missing or corrupt stored JSON yields an empty array, so callers treat it as no reminders
   * instead of seeing a parse error.
   */
  public static JSONArray loadSchedule(Context context) {
    try {
      return new JSONArray(context.getSharedPreferences("calendar-reminder-schedule", Context.MODE_PRIVATE).getString("schedule", "[]"));
    } catch (JSONException ignored) {
      return new JSONArray();
    }
  }

  /**
   * Checks the year, month, day, hour and minute fields and returns their local-time epoch millis.
   * Ranges are checked first. Then a non-lenient calendar set to noon throws on impossible days
   * when getTimeInMillis forces the computation. E.g. 2023-02-29 passes the range check but is
   * rejected there. Only the date is judged at noon; the lenient calendar then computes the
   * requested hour and minute.
   */
  public static long computeTriggerMillis(JSONObject reminder) throws JSONException {
    var year = reminder.getInt("year");
    var month = reminder.getInt("month");
    var day = reminder.getInt("day");
    var hour = reminder.getInt("hour");
    var minute = reminder.getInt("minute");
    if (year < 1900 || year > 9999 || month < 1 || month > 12 || day < 1 || day > 31 || hour < 0 || hour > 23 || minute < 0 || minute > 59) throw new IllegalArgumentException("提醒日期无效");
    // Strict calendar rejects impossible dates such as February 30
    var validation = new GregorianCalendar();
    validation.setLenient(false);
    validation.clear();
    validation.set(year, month - 1, day, 12, 0, 0);
    validation.getTimeInMillis();
    var calendar = new GregorianCalendar();
    calendar.setLenient(true);
    calendar.clear();
    calendar.set(year, month - 1, day, hour, minute, 0);
    return calendar.getTimeInMillis();
  }

  /**
   * The id is both the request code and an extra, so reminders sharing an id share one
   * PendingIntent, and FLAG_UPDATE_CURRENT replaces the earlier extras. FLAG_IMMUTABLE is required
   * for PendingIntents from API 31.
   */
  public static PendingIntent createReminderIntent(Context context, JSONObject reminder) {
    var intent = new Intent(context, ReminderReceiver.class);
    intent.setAction("cn.example.calendar.REMINDER");
    intent.putExtra("id", reminder.optInt("id"));
    intent.putExtra("at", reminder.optLong("at"));
    return PendingIntent.getBroadcast(
      context,
      reminder.optInt("id"),
      intent,
      PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
    );
  }

  /**
   * Sets one RTC_WAKEUP alarm per reminder whose at is still ahead; setAndAllowWhileIdle may fire
   * in Doze but is not exact, matching exact=false in the status. A missing AlarmManager throws,
   * which makes scheduleReminders roll back.
   */
  public static void scheduleAlarms(Context context, JSONArray schedule) {
    var manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    if (manager == null) throw new IllegalStateException("系统闹钟服务不可用");
    for (var i = 0; i < schedule.length(); i++) {
      var reminder = schedule.optJSONObject(i);
      if (reminder == null || reminder.optLong("at") <= System.currentTimeMillis()) continue;
      manager.setAndAllowWhileIdle(
        AlarmManager.RTC_WAKEUP,
        reminder.optLong("at"),
        createReminderIntent(context, reminder)
      );
    }
  }

  /**
   * Replaces the whole stored schedule and returns how many future reminders were kept. Each entry
   * needs a positive unique id and a non-blank title, and an entry with year must hold a valid
   * date; otherwise the call throws before anything is stored. More than 480 entries, or a
   * non-empty list without notification permission, is rejected.
   */
  public static int scheduleReminders(Context context, JSArray reminders) throws JSONException {
    synchronized (LOCK) {
      if (reminders.length() > 480) throw new IllegalArgumentException("启用的提醒过多");
      if (reminders.length() > 0 && !hasNotificationPermission(context)) throw new IllegalStateException("请先允许系统通知");
      var schedule = new JSONArray();
      var ids = new HashSet<Integer>();
      var now = System.currentTimeMillis();
      for (var i = 0; i < reminders.length(); i++) {
        var reminder = reminders.getJSONObject(i);
        var id = reminder.getInt("id");
        var title = reminder.getString("title").trim();
        var trigger = reminder.getLong("at");
        if (id <= 0 || !ids.add(id) || title.isEmpty()) throw new IllegalArgumentException("提醒排程数据无效");
        // computeTriggerMillis is called only for its checks; the alarm time stays the caller's at
        // value.
        if (reminder.has("year")) computeTriggerMillis(reminder);
        // Copies the entry through its JSON text so the stored object is detached from the
        // caller's array.
        if (trigger > now) schedule.put(new JSONObject(reminder.toString()));
      }
      var previous = loadSchedule(context);
      // commit writes synchronously, so a failed save throws before any alarm changes; old alarms
      // are cancelled only after the new list is stored.
      if (!context.getSharedPreferences("calendar-reminder-schedule", Context.MODE_PRIVATE).edit().putString("schedule", schedule.toString()).commit()) throw new IllegalStateException("系统提醒保存失败");
      cancelAlarms(context, previous);
      cancelStaleNotifications(context, schedule);
      try {
        ensureChannel(context);
        scheduleAlarms(context, schedule);
      } catch (RuntimeException exception) {
        cancelAlarms(context, schedule);
        context.getSharedPreferences("calendar-reminder-schedule", Context.MODE_PRIVATE).edit().putString("schedule", "[]").commit();
        throw exception;
      }
      return schedule.length();
    }
  }
}
