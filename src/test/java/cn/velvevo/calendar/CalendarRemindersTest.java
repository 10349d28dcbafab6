package cn.velvevo.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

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
    private static JSONObject reminder(int id, String title, long at) throws Exception {
        return new JSONObject().put("id", id).put("title", title).put("at", at).put("body", "body " + id);
    }

    private static JSONObject schedule(JSONObject... reminders) throws Exception {
        return new JSONObject().put("reminders", new JSONArray(reminders));
    }

    @Test
    public void permissionScheduleAndFiredReminder() throws Exception {
        Page page = new Page();
        JSONObject status = page.await(page.post("CalendarReminders", "status", null), 10_000).getJSONObject("data");
        assertEquals("prompt", status.getString("permission"));
        assertFalse(status.getBoolean("granted"));

        String asked = page.post("CalendarReminders", "requestPermission", null);
        JSONObject answer = null;
        for (int i = 0; i < 500 && answer == null; i++) {
            page.answerPermissions(true);
            answer = page.await(asked, 10);
        }
        assertTrue(answer.getJSONObject("data").getBoolean("granted"));
        assertEquals("granted", answer.getJSONObject("data").getString("permission"));

        long at = System.currentTimeMillis() + 3_600_000;
        JSONObject refused = page.await(page.post("CalendarReminders", "schedule", schedule(reminder(1, "a", at), reminder(2, " ", at))), 10_000);
        assertEquals("提醒排程数据无效", refused.getJSONObject("error").getString("message"));
        refused = page.await(page.post("CalendarReminders", "schedule", schedule(reminder(1, "a", at), reminder(1, "b", at))), 10_000);
        assertEquals("提醒排程数据无效", refused.getJSONObject("error").getString("message"));

        JSONObject scheduled = page.await(page.post("CalendarReminders", "schedule", schedule(reminder(1, "一", at), reminder(2, "二", at + 1))), 10_000);
        assertEquals(2, scheduled.getJSONObject("data").getInt("scheduled"));
        ShadowAlarmManager alarms = shadowOf((AlarmManager) page.activity.getSystemService(Context.ALARM_SERVICE));
        assertEquals(2, alarms.getScheduledAlarms().size());

        // The host fires the first alarm.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        new ReminderReceiver().onReceive(page.activity, shadowOf(alarm.operation).getSavedIntent());
        Notification posted = shadowOf((NotificationManager) page.activity.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        assertEquals("一", posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("body 1", posted.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(1, page.await(page.post("CalendarReminders", "status", null), 10_000).getJSONObject("data").getInt("scheduled"));
    }
}
