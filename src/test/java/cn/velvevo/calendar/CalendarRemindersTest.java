/*
 * Robolectric tests of the CalendarReminders plugin, driven through Page. They cover the
 * permission status and request flow, validation of schedule batches, alarms set through
 * AlarmManager, and firing those alarms by handing their saved intents to ReminderReceiver. Alarms
 * and notifications are inspected through Robolectric shadows. A permission request is answered by
 * repeatedly calling Page.answerPermissions while awaiting in short slices, because the request
 * only exists once the bridge has handled the call.
 */
package cn.velvevo.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowRecordingWebView.class})
public class CalendarRemindersTest {
    // "at" is an epoch time in milliseconds. The body is "body <id>", which is what the posted
    // notification text is checked against.
    private static JSONObject reminder(int id, String title, long at) throws Exception {
        return new JSONObject().put("id", id).put("title", title).put("at", at).put("body", "body " + id);
    }

    // Wraps the reminders in the "reminders" array of a schedule call's options; with no arguments
    // the array is empty.
    private static JSONObject schedule(JSONObject... reminders) throws Exception {
        return new JSONObject().put("reminders", new JSONArray(reminders));
    }

    @Test
    public void permissionScheduleAndFiredReminder() throws Exception {
        Page page = new Page();
        // Before anything has been asked, the permission is reported as "prompt" and not granted.
        JSONObject status = page.await(page.post("CalendarReminders", "status", null), 10_000).getJSONObject("data");
        assertEquals("prompt", status.getString("permission"));
        assertFalse(status.getBoolean("granted"));

        String asked = page.post("CalendarReminders", "requestPermission", null);
        JSONObject answer = null;
        // Runs up to 500 rounds of a 10 ms await. answerPermissions returns false until the
        // request exists and also for a request it already answered, so calling it every round
        // answers the request exactly once.
        for (int i = 0; i < 500 && answer == null; i++) {
            page.answerPermissions(true);
            answer = page.await(asked, 10);
        }
        assertTrue(answer.getJSONObject("data").getBoolean("granted"));
        assertEquals("granted", answer.getJSONObject("data").getString("permission"));

        // One hour ahead, so these reminders are in the future when scheduled.
        long at = System.currentTimeMillis() + 3_600_000;
        // The blank title " " of reminder 2 invalidates the whole batch.
        JSONObject refused = page.await(page.post("CalendarReminders", "schedule", schedule(reminder(1, "a", at), reminder(2, " ", at))), 10_000);
        assertEquals("提醒排程数据无效", refused.getJSONObject("error").getString("message"));
        // Two reminders sharing id 1 are refused the same way.
        refused = page.await(page.post("CalendarReminders", "schedule", schedule(reminder(1, "a", at), reminder(1, "b", at))), 10_000);
        assertEquals("提醒排程数据无效", refused.getJSONObject("error").getString("message"));

        // Adding 1 ms gives the two reminders distinct times. Both are kept, giving a count of 2
        // and two alarms.
        JSONObject scheduled = page.await(page.post("CalendarReminders", "schedule", schedule(reminder(1, "一", at), reminder(2, "二", at + 1))), 10_000);
        assertEquals(2, scheduled.getJSONObject("data").getInt("scheduled"));
        ShadowAlarmManager alarms = shadowOf((AlarmManager) page.activity.getSystemService(Context.ALARM_SERVICE));
        assertEquals(2, alarms.getScheduledAlarms().size());

        // The host fires the first alarm.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        // The alarm's PendingIntent holds the intent the system would deliver, and the receiver is
        // invoked with it directly.
        new ReminderReceiver().onReceive(page.activity, shadowOf(alarm.operation).getSavedIntent());
        Notification posted = shadowOf((NotificationManager) page.activity.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        assertEquals("一", posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("body 1", posted.extras.getString(Notification.EXTRA_TEXT));
        // After firing, only reminder 2 still counts as scheduled.
        assertEquals(1, page.await(page.post("CalendarReminders", "status", null), 10_000).getJSONObject("data").getInt("scheduled"));
    }

    // Returns the error message of a schedule call. A successful answer has no "error" object, so
    // getJSONObject throws a JSONException instead.
    private static String error(Page page, JSONObject options) throws Exception {
        return page.await(page.post("CalendarReminders", "schedule", options), 10_000).getJSONObject("error").getString("message");
    }

    @Test
    public void deniedThenRescheduledPastDroppedBadDateRefusedEmptyClears() throws Exception {
        Page page = new Page();
        String asked = page.post("CalendarReminders", "requestPermission", null);
        JSONObject answer = null;
        for (int i = 0; i < 500 && answer == null; i++) {
            page.answerPermissions(false);
            answer = page.await(asked, 10);
        }
        // Once asked and refused, the status says denied rather than prompt.
        assertEquals("denied", answer.getJSONObject("data").getString("permission"));
        long at = System.currentTimeMillis() + 3_600_000;
        // With notifications denied, a non-empty schedule is refused.
        assertEquals("请先允许系统通知", error(page, schedule(reminder(1, "a", at))));

        // Grants the permission straight on the application shadow, without another request round.
        shadowOf(page.activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) page.activity.getSystemService(Context.ALARM_SERVICE));
        // Reminder 2 is at `at` minus two hours, so one hour in the past, and is dropped.
        // Reminders 1 and 4 remain, giving 2.
        JSONObject scheduled = page.await(page.post("CalendarReminders", "schedule", schedule(reminder(1, "一", at), reminder(2, "二", at - 7_200_000), reminder(4, "四", at + 1))), 10_000);
        assertEquals(2, scheduled.getJSONObject("data").getInt("scheduled"));
        assertEquals(2, alarms.getScheduledAlarms().size());
        // A date that does not exist aborts the whole batch and keeps the previous schedule.
        JSONObject february30 = reminder(3, "三", at).put("year", 2025).put("month", 2).put("day", 30).put("hour", 9).put("minute", 0);
        // February 30, 2025 does not exist. The message is not checked, only that the two existing
        // alarms survive.
        error(page, schedule(reminder(1, "一", at), february30));
        assertEquals(2, alarms.getScheduledAlarms().size());

        // The first alarm fires, and is delivered twice: one notification.
        Intent fired = shadowOf(alarms.getNextScheduledAlarm().operation).getSavedIntent();
        new ReminderReceiver().onReceive(page.activity, fired);
        // The same fired intent is delivered a second time to check that it does not post a
        // duplicate.
        new ReminderReceiver().onReceive(page.activity, fired);
        NotificationManager notifications = (NotificationManager) page.activity.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());

        // An empty list needs no permission, cancels the other alarm and withdraws posted reminders.
        shadowOf(page.activity.getApplication()).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // Succeeds with 0 even though the permission has just been denied again.
        assertEquals(0, page.await(page.post("CalendarReminders", "schedule", schedule()), 10_000).getJSONObject("data").getInt("scheduled"));
        assertEquals(0, alarms.getScheduledAlarms().size());
        // Active notifications are empty, so the reminder posted earlier has been withdrawn.
        assertEquals(0, notifications.getActiveNotifications().length);
    }
}
