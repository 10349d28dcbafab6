/*
 * Handles a reminder broadcast named by its "id" and "at" extras: it removes the matching entry
 * from the stored schedule, then posts a notification for it. All of the work runs under
 * CalendarReminders.LOCK, so loading, filtering and rewriting the schedule is one step for anyone
 * else holding that lock. If no entry matches, nothing is written and nothing is shown. The entry
 * is removed before the permission check, so a reminder is used up even when notifications are not
 * allowed.
 */
package cn.velvevo.calendar;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import app.notify.NotificationHelper;

import org.json.JSONArray;
import org.json.JSONObject;

import app.bridge.CalendarReminders;

public class ReminderReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        if (intent == null) return;
        // Missing extras default to -1, so such a broadcast matches only a stored entry whose id
        // and at are both -1.
        int id = intent.getIntExtra("id", -1);
        long at = intent.getLongExtra("at", -1);
        JSONObject item;
        synchronized (CalendarReminders.LOCK) {
            JSONArray schedule = CalendarReminders.loadSchedule(context);
            JSONArray remaining = new JSONArray();
            JSONObject matched = null;
            for (int i = 0; i < schedule.length(); i++) {
                JSONObject current = schedule.optJSONObject(i);
                if (current == null) {
                    continue;
                }
                // Every entry equal on both id and at is dropped; with duplicates, the last one
                // becomes the match. Entries that are not JSON objects are skipped above, so they
                // also vanish from the rewritten schedule.
                if (current.optInt("id") == id && current.optLong("at") == at) {
                    matched = current;
                } else {
                    remaining.put(current);
                }
            }
            if (matched == null) {
                return;
            }
            // commit writes before returning, so the shortened schedule is saved while the lock is
            // still held.
            context.getSharedPreferences("calendar-reminder-schedule", Context.MODE_PRIVATE)
                    .edit().putString("schedule", remaining.toString()).commit();
            item = matched;
            if (!CalendarReminders.hasNotificationPermission(context)) return;
            CalendarReminders.ensureChannel(context);
            Intent launch = new Intent(context, MainActivity.class);
            launch.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // Using the reminder id as request code gives each reminder its own PendingIntent;
            // with FLAG_UPDATE_CURRENT, a later intent with the same id replaces the earlier one's
            // contents.
            PendingIntent pending = PendingIntent.getActivity(context, id, launch,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            // Only API 26+ goes through NotificationHelper; older versions build a plain
            // notification and get sound, vibration and lights from DEFAULT_ALL below.
            Notification.Builder builder = Build.VERSION.SDK_INT >= 26
                    ? NotificationHelper.createBuilder(context)
                    : new Notification.Builder(context);
            builder.setSmallIcon(R.drawable.ic_stat_calendar)
                    .setContentTitle(item.optString("title", "纪念日提醒"))
                    .setContentText(item.optString("body", "今天是你设置的纪念日。"))
                    .setContentIntent(pending)
                    .setAutoCancel(true);
            if (Build.VERSION.SDK_INT < 26) {
                builder.setDefaults(Notification.DEFAULT_ALL);
            }
            NotificationManager manager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null) {
                try {
                        // The tag is "anniversary:" plus sourceId, or "calendar" when absent; a
                        // later notification with the same tag and id replaces this one. A
                        // SecurityException from notify is swallowed, so the receiver does not
                        // crash.
                        manager.notify(
                                "anniversary:" + item.optString(
                                        "sourceId", "calendar"
                                ),
                                id,
                                builder.build());
                } catch (SecurityException ignored) {
                }
            }
        }
    }
}
