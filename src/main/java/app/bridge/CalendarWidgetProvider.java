/*
 * Renders four widget kinds (today, month grid, sky and horizon) from JSON caches, then arms one
 * alarm for the next needed refresh. System callbacks only queue work on a shared single-thread
 * executor. refreshWidgets reads the day and sky caches under AppHelpers.LOCK, patches incomplete
 * days from bundled per-year assets, and pushes RemoteViews for every kind at once. The next
 * refresh is the earlier of the coming local midnight and the end of the current sky entry's
 * validity, and having no widgets cancels the alarm.
 */
package app.bridge;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.appwidget.AppWidgetProviderInfo;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.AtomicFile;
import android.util.SizeF;
import android.widget.RemoteViews;

import androidx.activity.DeferredTask;

import cn.velvevo.calendar.CalendarWidgetProvider$Horizon;
import cn.velvevo.calendar.CalendarWidgetProvider$Month;
import cn.velvevo.calendar.CalendarWidgetProvider$Refresh;
import cn.velvevo.calendar.CalendarWidgetProvider$Sky;
import cn.velvevo.calendar.CalendarWidgetProvider$Today;
import cn.velvevo.calendar.MainActivity;
import cn.velvevo.calendar.R;

import layouts.ResponsiveLayouts;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.AbstractMap;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The overridden callbacks are final and identical, so no subclass can change how a system event
 * is handled.
 */
public abstract class CalendarWidgetProvider extends AppWidgetProvider {
    /**
     * One worker thread, so tasks queued by updateInBackground run in submission order and never
     * overlap.
     */
    public static final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Request codes keep routes apart: today uses 1, calendar 2, anything else 3, and sky or
     * horizon content with a locationKey moves to a hashed code of 4 or more, so
     * FLAG_UPDATE_CURRENT on one widget's intent cannot overwrite another's extras.
     */
    public static PendingIntent createOpenPendingIntent(Context context, String route, JSONObject content) {
        Intent intent = new Intent(context, MainActivity.class)
            .setAction("cn.velvevo.calendar.OPEN_WIDGET")
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP)
            .putExtra("route", route);

        String routeToken;

        // The class lock makes read-then-create atomic within the process, so concurrent callers
        // cannot store two different tokens; commit() writes synchronously, so the token is stored
        // before the intent carries it.
        synchronized (CalendarWidgetProvider.class) {
            SharedPreferences preferences = context.getSharedPreferences("calendar-widgets", Context.MODE_PRIVATE);
            routeToken = preferences.getString("widget_route_token", null);

            if (routeToken == null) {
                routeToken = UUID.randomUUID().toString();
                preferences.edit().putString("widget_route_token", routeToken).commit();
            }
        }

        intent.putExtra("widget_route_token", routeToken);

        // Without a locationKey, sky and horizon share request code 3; the data URI makes the
        // horizon intent unequal under Intent.filterEquals, so each still gets its own
        // PendingIntent.
        if ("horizon".equals(route)) {
            intent.setData(Uri.parse("cn.velvevo.calendar://widget/horizon"));
        }

        int requestCode = "today".equals(route) ? 1 : "calendar".equals(route) ? 2 : 3;

        if (("sky".equals(route) || "horizon".equals(route)) && content != null && content.has("locationKey")) {
            // optLong yields 0 when at is absent or not numeric. In the hash below & binds looser
            // than +, so the whole sum is masked to 0..0x3fffffff, keeping the code non-negative
            // and letting +4 stay below Integer.MAX_VALUE; a key hash of 10 and an at hash of 1
            // give ((10 + 31) & mask) + 4 = 45.
            long at = content.optLong("at");
            String locationKey = content.optString("locationKey");

            intent.putExtra("at", at).putExtra("locationKey", locationKey);
            // Request codes from 4 upwards give each sky entry its own PendingIntent.
            requestCode = (locationKey.hashCode() + 31 * Long.hashCode(at) & 0x3fffffff) + 4;
        }

        return PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * The receiver callback returns at once; this method never calls finish() on the goAsync
     * result itself.
     */
    public static void updateInBackground(Context context, BroadcastReceiver.PendingResult result) {
        executor.execute(new DeferredTask(context, result, 8));
    }

    public static void refreshWidgets(Context context) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

        if (appWidgetManager == null) {
            return;
        }

        int[] todayWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, CalendarWidgetProvider$Today.class));
        int[] monthWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, CalendarWidgetProvider$Month.class));
        int[] skyWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, CalendarWidgetProvider$Sky.class));
        int[] horizonWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, CalendarWidgetProvider$Horizon.class));

        // With no widgets placed, Long.MAX_VALUE tells scheduleRefresh to cancel the alarm instead
        // of setting one.
        if (todayWidgetIds.length + monthWidgetIds.length + skyWidgetIds.length + horizonWidgetIds.length == 0) {
            scheduleRefresh(context, Long.MAX_VALUE);

            return;
        }

        long currentTime = System.currentTimeMillis();
        Calendar calendar = Calendar.getInstance();

        calendar.setTimeInMillis(currentTime);

        // Working on a clone keeps calendar at the current time; 14:30 on 5 March becomes
        // 00:00:00.000 on 6 March in the default time zone.
        Calendar midnight = (Calendar) calendar.clone();

        midnight.add(Calendar.DATE, 1);
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 0);
        midnight.set(Calendar.MILLISECOND, 0);

        long nextRefreshAt = midnight.getTimeInMillis();

        if (todayWidgetIds.length + monthWidgetIds.length > 0) {
            JSONArray days;

            // Files over 2,621,440 bytes, missing files and malformed JSON all yield an empty
            // array, so every day then falls back to bundled assets.
            synchronized (AppHelpers.LOCK) {
                try {
                    byte[] bytes = AppHelpers.getWidgetFile(context, "days").readFully();

                    if (bytes.length > 2621440) {
                        throw new IOException("Calendar widget cache is too large.");
                    }

                    days = new JSONArray(new String(bytes, StandardCharsets.UTF_8));
                } catch (IOException | JSONException e) {
                    days = new JSONArray();
                }
            }

            HashMap<String, JSONObject> dayMap = AppHelpers.indexByDate(days);
            HashMap<Integer, Map<String, JSONObject>> yearCaches = new HashMap<>();
            // For a today widget alone both bounds stay on today, so the loop resolves exactly one
            // day. A month widget widens them to whole weeks: a month starting on Wednesday
            // (DAY_OF_WEEK 4) moves back 1 - 4 = -3 days to Sunday, and one ending on Thursday (5)
            // moves forward 7 - 5 = 2 days to Saturday.
            Calendar currentDay = (Calendar) calendar.clone();
            Calendar lastDay = (Calendar) calendar.clone();

            if (monthWidgetIds.length > 0) {
                currentDay.set(Calendar.DAY_OF_MONTH, 1);
                currentDay.add(Calendar.DAY_OF_MONTH, Calendar.SUNDAY - currentDay.get(Calendar.DAY_OF_WEEK));

                lastDay.set(Calendar.DAY_OF_MONTH, lastDay.getActualMaximum(Calendar.DAY_OF_MONTH));
                lastDay.add(Calendar.DAY_OF_MONTH, Calendar.SATURDAY - lastDay.get(Calendar.DAY_OF_WEEK));
            }

            days = new JSONArray();

            while (!currentDay.after(lastDay)) {
                String dateKey = AppHelpers.formatDateKey(currentDay);
                JSONObject content = dayMap.get(dateKey);

                // A cached day counts as complete only with non-empty lunar and lunarDay strings,
                // string term and festival (which may be empty), a numeric moonPhase and yi and ji
                // arrays; anything less triggers the asset lookup.
                if (content == null || !(content.opt("lunar") instanceof String) || content.optString("lunar").isEmpty()
                    || !(content.opt("lunarDay") instanceof String) || content.optString("lunarDay").isEmpty()
                    || !(content.opt("term") instanceof String) || !(content.opt("festival") instanceof String)
                    || !(content.opt("moonPhase") instanceof Number) || content.optJSONArray("yi") == null
                    || content.optJSONArray("ji") == null) {
                    int year = currentDay.get(Calendar.YEAR);
                    Map<String, JSONObject> yearCache = yearCaches.get(year);

                    // Each year's asset loads at most once per refresh, so a December grid running
                    // into January reads two files; a failed load is stored as an empty map and
                    // not retried in the same pass.
                    if (yearCache == null) {
                        // Incomplete cached days fall back to the bundled data of that year.
                        try (InputStream stream = context.getAssets().open("public/calendar-widget-days/" + year + ".json")) {
                            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                            byte[] chunk = new byte[4096];

                            while (true) {
                                int read = stream.read(chunk);

                                if (read == -1) {
                                    yearCache = AppHelpers.indexByDate(new JSONArray(buffer.toString(StandardCharsets.UTF_8.name())));

                                    break;
                                }

                                // Assets are capped at 524,288 bytes; a larger one yields an empty
                                // map rather than parsing a truncated buffer.
                                if (buffer.size() + read > 524288) {
                                    yearCache = new HashMap<>();

                                    break;
                                }

                                buffer.write(chunk, 0, read);
                            }
                        } catch (IOException | JSONException e) {
                            yearCache = new HashMap<>();
                        }

                        yearCaches.put(year, yearCache);
                    }

                    // The asset entry replaces the cached one only when the asset has that date;
                    // otherwise the incomplete cached entry, if any, is kept.
                    JSONObject yearContent = yearCache.get(dateKey);

                    if (yearContent != null) {
                        content = yearContent;
                    }
                }

                // Dates with no data in either source are left out, so later lookups for them
                // return null.
                if (content != null) {
                    days.put(content);
                }

                currentDay.add(Calendar.DATE, 1);
            }

            if (todayWidgetIds.length > 0) {
                HashMap<String, JSONObject> cachedDayMap = AppHelpers.indexByDate(days);
                JSONObject todayContent = cachedDayMap.get(AppHelpers.formatDateKey(calendar));
                RemoteViews todayViews = WidgetViews.createTodayViews(context, calendar, todayContent, 1);
                RemoteViews widgetViews = todayViews;

                // From API 31 two layouts are offered by size: 103x112 dp uses variant 1 and 103
                // dp by 160 dp times the font scale uses variant 2. The scale is clamped to at
                // least 1, so a scale of 1.3 raises the tall height to 208 dp while 0.9 leaves it
                // at 160 dp.
                if (Build.VERSION.SDK_INT >= 31) {
                    float fontScale = Math.max(1F, context.getResources().getConfiguration().fontScale);
                    float largeHeightDp = 160F * fontScale;

                    HashMap<SizeF, RemoteViews> viewMap = new HashMap<>(2);

                    for (Map.Entry<SizeF, RemoteViews> entry : new Map.Entry[] {
                        new AbstractMap.SimpleEntry<>(new SizeF(103F, 112F), todayViews),
                        new AbstractMap.SimpleEntry<>(
                            new SizeF(103F, largeHeightDp),
                            WidgetViews.createTodayViews(context, calendar, todayContent, 2)
                        )
                    }) {
                        if (viewMap.put(
                                Objects.requireNonNull(entry.getKey()),
                                Objects.requireNonNull(entry.getValue())
                            ) != null) {
                            throw new IllegalArgumentException("duplicate key: " + entry.getKey());
                        }
                    }

                    widgetViews = ResponsiveLayouts.fromSizeMap(Collections.unmodifiableMap(viewMap));
                }

                appWidgetManager.updateAppWidget(todayWidgetIds, widgetViews);
            }

            if (monthWidgetIds.length > 0) {
                HashMap<String, JSONObject> cachedDayMap = AppHelpers.indexByDate(days);
                RemoteViews monthViews = WidgetViews.createWidgetViews(context, R.layout.calendar_widget_month, "calendar");
                int year = calendar.get(Calendar.YEAR);
                int month = calendar.get(Calendar.MONTH);

                // Calendar.MONTH is zero-based, hence month + 1 in the header.
                monthViews.setTextViewText(R.id.widget_header, year + "年" + (month + 1) + "月");
                monthViews.setTextViewText(
                    R.id.widget_subtitle,
                    WidgetViews.buildSubtitle(cachedDayMap.get(AppHelpers.formatDateKey(calendar)), calendar, true)
                );
                // Clears any children the layout already holds in the grid, so only the header and
                // week rows added below appear.
                monthViews.removeAllViews(R.id.widget_month_grid);

                RemoteViews headerRow = new RemoteViews(context.getPackageName(), R.layout.calendar_widget_week);

                for (int headerIndex = 0; headerIndex < 7; ++headerIndex) {
                    headerRow.setTextViewText(WidgetViews.weekdayIds[headerIndex], WidgetViews.weekdayLabels[headerIndex]);
                }

                monthViews.addView(R.id.widget_month_grid, headerRow);

                Calendar firstDay = (Calendar) calendar.clone();
                firstDay.set(Calendar.DAY_OF_MONTH, 1);

                // leadingDays counts cells before day 1 and rowCount rounds all cells up to whole
                // weeks: a 31-day month starting on Friday (DAY_OF_WEEK 6) has 5 leading days and
                // (31 + 5 + 6) / 7 = 6 rows, while a 28-day February starting on Sunday has 4.
                int leadingDays = firstDay.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
                int rowCount = (firstDay.getActualMaximum(Calendar.DAY_OF_MONTH) + leadingDays + 6) / 7;
                int textColor = context.getColor(R.color.widget_text);
                int secondaryColor = context.getColor(R.color.widget_secondary);
                int accentColor = context.getColor(R.color.widget_accent);
                int highlightColor = context.getColor(R.color.widget_highlight_text);

                // Stepping back to the grid's first Sunday matches the range resolved earlier, so
                // each cell has a cachedDayMap entry whenever data exists.
                firstDay.add(Calendar.DATE, -leadingDays);

                for (int rowIndex = 0; rowIndex < rowCount; ++rowIndex) {
                    RemoteViews weekRow = new RemoteViews(context.getPackageName(), R.layout.calendar_widget_week);

                    for (int columnIndex = 0; columnIndex < 7; ++columnIndex) {
                        JSONObject dayContent = cachedDayMap.get(AppHelpers.formatDateKey(firstDay));
                        boolean isCurrentMonth = firstDay.get(Calendar.MONTH) == month;
                        // isToday also requires the current month, so the same day number in a
                        // leading or trailing week is not highlighted.
                        boolean isToday = isCurrentMonth && firstDay.get(Calendar.DAY_OF_MONTH) == calendar.get(Calendar.DAY_OF_MONTH);
                        // The term text is looked up with the festival text as its default; when
                        // both come back empty the cell shows the lunar subtitle instead.
                        String event = WidgetViews.optText(dayContent, "term", WidgetViews.optText(dayContent, "festival", ""));
                        String lunarLabel = event.isEmpty() ? WidgetViews.buildSubtitle(dayContent, firstDay, false) : event;
                        int weekdayId = WidgetViews.weekdayIds[columnIndex];
                        int dayNumber = firstDay.get(Calendar.DAY_OF_MONTH);
                        int dayColor = isToday ? highlightColor : isCurrentMonth ? textColor : secondaryColor;
                        // Today uses the highlight colour on both lines; other current-month days
                        // get the accent only for a term or festival, and days outside the month
                        // stay secondary.
                        int lunarColor = isToday ? highlightColor : isCurrentMonth && !event.isEmpty() ? accentColor : secondaryColor;

                        if (lunarLabel.length() > 3) {
                            lunarLabel = lunarLabel.substring(0, 3);
                        }

                        String dayText = Integer.toString(dayNumber);
                        // The spans split at the newline: the number takes dayColor, and from
                        // dayText.length() + 1 to the end the label takes lunarColor at 0.72 size;
                        // for day 15 the label spans start at index 3.
                        String cellText = dayText + "\n" + lunarLabel;
                        SpannableString spannableString = new SpannableString(cellText);

                        spannableString.setSpan(
                            new ForegroundColorSpan(dayColor),
                            0,
                            dayText.length(),
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                        );
                        spannableString.setSpan(
                            new ForegroundColorSpan(lunarColor),
                            dayText.length() + 1,
                            spannableString.length(),
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                        );
                        spannableString.setSpan(
                            new RelativeSizeSpan(0.72F),
                            dayText.length() + 1,
                            spannableString.length(),
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                        );
                        weekRow.setTextViewText(weekdayId, spannableString);

                        if (isToday) {
                            weekRow.setInt(WidgetViews.weekdayIds[columnIndex], "setBackgroundResource", R.drawable.calendar_widget_today_chip);
                        }

                        // After rowCount rows this walk ends on the Saturday after the month.
                        firstDay.add(Calendar.DATE, 1);
                    }

                    monthViews.addView(R.id.widget_month_grid, weekRow);
                }

                appWidgetManager.updateAppWidget(monthWidgetIds, monthViews);
            }
        }

        if (skyWidgetIds.length + horizonWidgetIds.length > 0) {
            TimedResult skyState;

            synchronized (AppHelpers.LOCK) {
                AtomicFile skyFile = AppHelpers.getWidgetFile(context, "sky");

                try {
                    byte[] bytes = skyFile.readFully();

                    if (bytes.length > 2621440) {
                        throw new IOException("Calendar widget cache is too large.");
                    }

                    JSONObject skyCache = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
                    // optLong returns 0 for a missing field, so a cache lacking expiresAt or
                    // coveredUntil fails the check below and is deleted.
                    long validUntil = Math.min(skyCache.optLong("expiresAt"), skyCache.optLong("coveredUntil"));

                    // The cache is only used while valid and not published more than a minute in the future.
                    if (currentTime < validUntil && currentTime >= skyCache.optLong("publishedAt") - 60000L) {
                        JSONArray entries = skyCache.getJSONArray("entries");
                        long latestAt = Long.MIN_VALUE;
                        JSONObject currentEntry = null;

                        // Pick the latest entry that has already begun; later ones shorten the validity.
                        for (int index = 0; index < entries.length(); index++) {
                            JSONObject entry = entries.optJSONObject(index);

                            if (entry == null) {
                                continue;
                            }

                            // An entry without at gets Long.MIN_VALUE, which never beats latestAt
                            // and so is skipped. With entries at 10:00, 11:00 and 12:00 and now
                            // 11:30, the 11:00 entry is chosen and validUntil is cut to 12:00 at
                            // most.
                            long at = entry.optLong("at", Long.MIN_VALUE);

                            if (at > currentTime) {
                                validUntil = Math.min(validUntil, at);
                            } else if (at > latestAt) {
                                latestAt = at;
                                currentEntry = entry;
                            }
                        }

                        // currentEntry stays null when every entry lies in the future, and the
                        // widgets are then given null content.
                        skyState = new TimedResult(currentEntry, validUntil);
                    } else {
                        // The out-of-window cache is deleted, and the Long.MAX_VALUE expiry leaves
                        // midnight as the next refresh.
                        skyFile.delete();
                        skyState = new TimedResult(null, Long.MAX_VALUE);
                    }
                } catch (IOException | JSONException e) {
                    skyState = new TimedResult(null, Long.MAX_VALUE);
                }
            }

            // Sky and horizon widgets share the one chosen entry and differ only in the isHorizon
            // flag.
            updateWidgetIds(context, appWidgetManager, skyWidgetIds, (JSONObject) skyState.value, false);
            updateWidgetIds(context, appWidgetManager, horizonWidgetIds, (JSONObject) skyState.value, true);

            nextRefreshAt = Math.min(nextRefreshAt, skyState.expiry);
        }

        scheduleRefresh(context, nextRefreshAt);
    }

    /**
     * Every call builds the same broadcast PendingIntent (request code 0, same action), so a new
     * alarm replaces the previous one and Long.MAX_VALUE cancels it. RTC does not wake the device,
     * and set() may be delivered late on newer platforms.
     */
    public static void scheduleRefresh(Context context, long triggerAt) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        if (alarmManager == null) {
            return;
        }

        PendingIntent refreshIntent = PendingIntent.getBroadcast(context, 0, new Intent(context, CalendarWidgetProvider$Refresh.class)
                .setAction("cn.velvevo.calendar.REFRESH_WIDGET"), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        if (triggerAt == Long.MAX_VALUE) {
            alarmManager.cancel(refreshIntent);

            return;
        }

        alarmManager.set(AlarmManager.RTC, triggerAt, refreshIntent);
    }

    /**
     * Keyguard widgets always get views built with null content. Home-screen views are built once,
     * for the first such id, and that same RemoteViews instance is sent to each of them; a missing
     * category option counts as home screen.
     */
    public static void updateWidgetIds(
        Context context,
        AppWidgetManager appWidgetManager,
        int[] appWidgetIds,
        JSONObject content,
        boolean isHorizon
    ) {
        RemoteViews widgetViews = null;

        for (int appWidgetId : appWidgetIds) {
            Bundle options = appWidgetManager.getAppWidgetOptions(appWidgetId);
            int category = options.getInt("appWidgetCategory", AppWidgetProviderInfo.WIDGET_CATEGORY_HOME_SCREEN);

            // Lock-screen widgets are rendered without sky data.
            if ((category & AppWidgetProviderInfo.WIDGET_CATEGORY_KEYGUARD) != 0) {
                appWidgetManager.updateAppWidget(appWidgetId, WidgetViews.createSkyViews(context, null, isHorizon));
            } else {
                if (widgetViews == null) {
                    widgetViews = WidgetViews.createSkyViews(context, content, isHorizon);
                }

                appWidgetManager.updateAppWidget(appWidgetId, widgetViews);
            }
        }
    }

    /**
     * All three callbacks queue the same background work, keeping the broadcast alive through
     * goAsync.
     */
    @Override
    public final void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        updateInBackground(context, goAsync());
    }

    @Override
    public final void onDisabled(Context context) {
        updateInBackground(context, goAsync());
    }

    @Override
    public final void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        updateInBackground(context, goAsync());
    }
}
