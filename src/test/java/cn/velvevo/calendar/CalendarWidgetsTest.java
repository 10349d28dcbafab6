/*
 * Tests the CalendarWidgets plugin and CalendarWidgetProvider through Robolectric's app-widget
 * host. A page publishes a snapshot of days, and optionally sky data, and the tests read the views
 * the widgets were given. Rendering runs on the provider's executor, so each check first settles
 * both the page and that executor. The cases are the today and month layouts, the error messages
 * for bad snapshots, the midnight refresh alarm, route delivery after a widget tap, the month
 * grid's neighbouring days, and which sky fields a tap keeps.
 */
package cn.velvevo.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.bridge.AppHelpers;
import app.bridge.CalendarWidgetProvider;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowRecordingWebView.class})
public class CalendarWidgetsTest {
    private static JSONObject answer(Page page, String method, JSONObject options) throws Exception {
        // Returns the data object on success and the error object otherwise, so callers read a
        // message or route from whichever came back.
        JSONObject answer = page.await(page.post("CalendarWidgets", method, options), 10_000);
        return answer.getJSONObject(answer.getBoolean("success") ? "data" : "error");
    }

    /** Lets the widget thread finish what the host or the page queued on it. */
    private static void settle(Page page) throws Exception {
        // The first idle lets the page hand its work to the widget thread. The empty task then
        // waits behind everything queued there, and the second idle runs whatever that work posted
        // back to the main looper.
        page.idle();
        CalendarWidgetProvider.executor.submit(() -> {}).get();
        page.idle();
    }

    private static String text(View widget, int id) {
        return ((TextView) widget.findViewById(id)).getText().toString();
    }

    @Test
    public void publishedDaysReachTheWidgetsAndATapRoutesOnce() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ShadowAppWidgetManager host = shadowOf(AppWidgetManager.getInstance(context));
        // The three widgets exist before the page starts, and settle lets their first render
        // finish before any publish.
        int today = host.createWidget(CalendarWidgetProvider$Today.class, R.layout.calendar_widget_today);
        int month = host.createWidget(CalendarWidgetProvider$Month.class, R.layout.calendar_widget_month);
        int sky = host.createWidget(CalendarWidgetProvider$Sky.class, R.layout.calendar_widget_sky);
        Page page = new Page();
        settle(page);
        // The listener's callback id is kept so that only route events are picked out of the
        // scripts later.
        String listener = page.post("CalendarWidgets", "addListener", new JSONObject().put("eventName", "widgetRoute"));

        // A publish without a snapshot, and a snapshot with version 2, are each refused with a
        // message in the error object.
        assertEquals("缺少小组件数据", answer(page, "publish", new JSONObject()).getString("message"));
        JSONObject badVersion = new JSONObject().put("version", 2).put("days", new JSONArray());
        assertEquals("无法更新小组件", answer(page, "publish", new JSONObject().put("snapshot", badVersion)).getString("message"));

        Calendar now = Calendar.getInstance();
        JSONArray days = new JSONArray();
        String[] lunarDays = {"初四", "初五", "初六"};
        // Offsets -1, 0 and 1 give yesterday, today and tomorrow. lunarDays[offset + 1] gives
        // today the middle entry, and only today has a festival.
        for (int offset = -1; offset <= 1; offset++) {
            Calendar date = (Calendar) now.clone();
            date.add(Calendar.DATE, offset);
            days.put(new JSONObject().put("date", AppHelpers.formatDateKey(date)).put("lunar", "三月").put("lunarDay", lunarDays[offset + 1])
                    .put("term", "").put("festival", offset == 0 ? "端午" : "").put("moonPhase", 0.2)
                    .put("yi", new JSONArray().put("祭祀").put("出行").put("嫁娶")).put("ji", new JSONArray().put("动土")));
        }
        long time = now.getTimeInMillis();
        // The single sky frame is one second old and the data is valid for an hour, yet the sky
        // widget still shows its placeholder.
        JSONObject frame = new JSONObject().put("at", time - 1000).put("locationKey", "k").put("points", new JSONArray());
        JSONObject skyData = new JSONObject().put("expiresAt", time + 3_600_000).put("coveredUntil", time + 3_600_000)
                .put("entries", new JSONArray().put(frame));
        JSONObject snapshot = new JSONObject().put("version", 1).put("days", days).put("sky", skyData);
        assertTrue(page.await(page.post("CalendarWidgets", "publish", new JSONObject().put("snapshot", snapshot)), 10_000).getBoolean("success"));

        View todayView = host.getViewFor(today);
        // The subtitle's second space-separated part joins lunar month and lunar day. Of the three
        // yi entries, only the first two are shown.
        assertEquals(String.valueOf(now.get(Calendar.DAY_OF_MONTH)), text(todayView, R.id.widget_day));
        assertEquals("三月初五", text(todayView, R.id.widget_subtitle).split(" ")[1]);
        assertEquals("端午", text(todayView, R.id.widget_occasion));
        assertEquals("祭祀 出行", text(todayView, R.id.widget_yi));
        assertEquals("动土", text(todayView, R.id.widget_ji));
        ViewGroup grid = host.getViewFor(month).findViewById(R.id.widget_month_grid);
        List<String> marked = new ArrayList<>();
        // Rows from index 1 are scanned, seven cells each. Only a cell with a background counts as
        // marked, and just today's should be, reading day number, a newline and the festival.
        for (int row = 1; row < grid.getChildCount(); row++) {
            for (int cell = 0; cell < 7; cell++) {
                TextView day = (TextView) ((ViewGroup) grid.getChildAt(row)).getChildAt(cell);
                if (day.getBackground() != null) marked.add(day.getText().toString());
            }
        }
        assertEquals(List.of(now.get(Calendar.DAY_OF_MONTH) + "\n端午"), marked);
        // The licence that gates sky data is refused, so the sky widget keeps its placeholder.
        assertEquals(View.VISIBLE, host.getViewFor(sky).findViewById(R.id.widget_empty).getVisibility());
        assertEquals(View.GONE, host.getViewFor(sky).findViewById(R.id.widget_chart).getVisibility());

        // The next alarm must fire at the coming local midnight, found by adding a day and zeroing
        // the hour, minute, second and millisecond.
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        Calendar midnight = (Calendar) now.clone();
        midnight.add(Calendar.DATE, 1);
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 0);
        midnight.set(Calendar.MILLISECOND, 0);
        assertEquals(midnight.getTimeInMillis(), alarm.triggerAtTime);
        ((TextView) todayView.findViewById(R.id.widget_day)).setText("");
        // The day text is blanked first, so seeing it restored proves that firing the alarm
        // re-rendered the today widget.
        alarms.fireAlarm(alarm);
        settle(page);
        assertEquals(String.valueOf(now.get(Calendar.DAY_OF_MONTH)), text(host.getViewFor(today), R.id.widget_day));

        // Drains older scripts, then taps the month widget and takes the activity intent that the
        // tap started.
        page.newScripts();
        host.getViewFor(month).performClick();
        Intent tap = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // A copy with the token replaced by "forged" is delivered before the genuine intent. Only
        // one route event arrives, so the forged copy produced none.
        page.controller.newIntent(new Intent(tap).putExtra("widget_route_token", "forged"));
        page.controller.newIntent(tap);
        settle(page);
        List<JSONObject> events = new ArrayList<>();
        for (String script : page.newScripts()) {
            JSONObject message = Page.message(script);
            if (message != null && listener.equals(message.optString("callbackId"))) events.add(message.getJSONObject("data"));
        }
        assertEquals("[{\"route\":\"calendar\"}]", events.toString());
        // consumeRoute hands the pending route over once; the next call gets an empty object.
        assertEquals("{\"route\":\"calendar\"}", answer(page, "consumeRoute", null).toString());
        assertEquals("{}", answer(page, "consumeRoute", null).toString());
    }

    @Test
    public void monthGridReadsTheNeighbouringMonthsDaysFromTheSnapshot() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ShadowAppWidgetManager host = shadowOf(AppWidgetManager.getInstance(context));
        int month = host.createWidget(CalendarWidgetProvider$Month.class, R.layout.calendar_widget_month);
        Page page = new Page();
        // first is the Sunday on or before the 1st. If the 1st is a Wednesday (DAY_OF_WEEK 4),
        // SUNDAY - 4 = -3 moves back three days. last is the Saturday on or after the month's
        // final day. A Tuesday (3) moves forward 7 - 3 = 4 days.
        Calendar first = Calendar.getInstance();
        first.set(Calendar.DAY_OF_MONTH, 1);
        first.add(Calendar.DATE, Calendar.SUNDAY - first.get(Calendar.DAY_OF_WEEK));
        Calendar last = Calendar.getInstance();
        last.set(Calendar.DAY_OF_MONTH, last.getActualMaximum(Calendar.DAY_OF_MONTH));
        last.add(Calendar.DATE, Calendar.SATURDAY - last.get(Calendar.DAY_OF_WEEK));
        JSONArray days = new JSONArray();
        // Only these two days are published, each with its own term, so seeing the terms in the
        // grid's top-left and bottom-right cells shows that those cells read the snapshot.
        for (Calendar date : new Calendar[] {first, last}) {
            days.put(new JSONObject().put("date", AppHelpers.formatDateKey(date)).put("lunar", "腊月").put("lunarDay", "初二")
                    .put("term", date == first ? "立春" : "清明").put("festival", "").put("moonPhase", 0.1)
                    .put("yi", new JSONArray()).put("ji", new JSONArray()));
        }
        page.await(page.post("CalendarWidgets", "publish", new JSONObject().put("snapshot", new JSONObject().put("version", 1).put("days", days))), 10_000);
        settle(page);
        ViewGroup grid = host.getViewFor(month).findViewById(R.id.widget_month_grid);
        ViewGroup top = (ViewGroup) grid.getChildAt(1);
        ViewGroup bottom = (ViewGroup) grid.getChildAt(grid.getChildCount() - 1);
        assertEquals(first.get(Calendar.DAY_OF_MONTH) + "\n立春", ((TextView) top.getChildAt(0)).getText().toString());
        assertEquals(last.get(Calendar.DAY_OF_MONTH) + "\n清明", ((TextView) bottom.getChildAt(6)).getText().toString());
    }

    @Test
    public void skyTapsKeepTheirTimeAndPlaceOnlyWhileFresh() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Page page = new Page();
        long now = System.currentTimeMillis();
        // A tap pending intent is built for the sky route with a frame one minute old. Delivering
        // its saved intent leaves a route that keeps the frame's time and locationKey.
        JSONObject fresh = new JSONObject().put("at", now - 60_000).put("locationKey", "beijing");
        page.controller.newIntent(shadowOf(CalendarWidgetProvider.createOpenPendingIntent(context, "sky", fresh)).getSavedIntent());
        JSONObject route = answer(page, "consumeRoute", null);
        assertEquals("beijing", route.getString("locationKey"));
        assertEquals(now - 60_000, route.getLong("at"));

        // A frame three days old is dropped, so the horizon route comes through bare.
        JSONObject stale = new JSONObject().put("at", now - 3 * 86_400_000L).put("locationKey", "beijing");
        page.controller.newIntent(shadowOf(CalendarWidgetProvider.createOpenPendingIntent(context, "horizon", stale)).getSavedIntent());
        assertEquals("{\"route\":\"horizon\"}", answer(page, "consumeRoute", null).toString());

        // An unknown route, even with the right token, is not handed to the page.
        page.controller.newIntent(shadowOf(CalendarWidgetProvider.createOpenPendingIntent(context, "settings", null)).getSavedIntent());
        assertEquals("{}", answer(page, "consumeRoute", null).toString());
    }
}
