package app.bridge;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.RemoteViews;

import cn.velvevo.calendar.R;

import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds the widgets' RemoteViews. Day objects carry lunar (the lunar month, e.g. "三月"),
 * lunarDay ("初五"), term, festival, moonPhase (0 new moon, 0.5 full, back to 1) and the yi and ji
 * lists. Sky frames hold points {x, y, size}, lines {x1, y1, x2, y2} and labels {text, x, y} in unit
 * coordinates, each with an optional color and darkColor, plus an optional caption.
 */
public final class WidgetViews {
    /** Cells of a week row, Sunday first. */
    public static final int[] weekdayIds = {
        R.id.widget_cell_0, R.id.widget_cell_1, R.id.widget_cell_2, R.id.widget_cell_3,
        R.id.widget_cell_4, R.id.widget_cell_5, R.id.widget_cell_6
    };
    public static final String[] weekdayLabels = {"日", "一", "二", "三", "四", "五", "六"};

    /**
     * Only a non-empty string counts, so an empty term still lets the festival through.
     */
    public static String optText(JSONObject object, String key, String fallback) {
        Object value = object == null ? null : object.opt(key);
        return value instanceof String && !((String) value).isEmpty() ? (String) value : fallback;
    }

    /**
     * The full form is the weekday and the lunar date, for headers; the short form is the lunar day,
     * or the month on its first day, for grid cells. Without day data only the weekday is left.
     */
    public static String buildSubtitle(JSONObject day, Calendar date, boolean full) {
        String lunar = optText(day, "lunar", "");
        String lunarDay = optText(day, "lunarDay", "");
        if (!full) {
            return "初一".equals(lunarDay) ? lunar : lunarDay;
        }
        String weekday = "星期" + weekdayLabels[date.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY];
        return lunar.isEmpty() || lunarDay.isEmpty() ? weekday : weekday + " " + lunar + lunarDay;
    }

    /** A tap anywhere on the widget opens the app on the widget's route. */
    public static RemoteViews createWidgetViews(Context context, int layoutId, String route) {
        RemoteViews views = new RemoteViews(context.getPackageName(), layoutId);
        views.setOnClickPendingIntent(R.id.widget_root, CalendarWidgetProvider.createOpenPendingIntent(context, route, null));
        return views;
    }

    /**
     * Size 1 is the small 103x112dp cell and shows two items of each list; size 2 shows them all.
     * Without day data only the date and weekday are shown.
     */
    public static RemoteViews createTodayViews(Context context, Calendar now, JSONObject day, int size) {
        RemoteViews views = createWidgetViews(context, R.layout.calendar_widget_today, "today");
        views.setTextViewText(R.id.widget_header, now.get(Calendar.YEAR) + "年" + (now.get(Calendar.MONTH) + 1) + "月");
        views.setTextViewText(R.id.widget_day, Integer.toString(now.get(Calendar.DAY_OF_MONTH)));
        views.setTextViewText(R.id.widget_subtitle, buildSubtitle(day, now, true));
        String occasion = optText(day, "term", optText(day, "festival", ""));
        views.setTextViewText(R.id.widget_occasion, occasion);
        views.setViewVisibility(R.id.widget_occasion, occasion.isEmpty() ? View.GONE : View.VISIBLE);
        Object moonPhase = day == null ? null : day.opt("moonPhase");
        if (moonPhase instanceof Number) {
            views.setImageViewBitmap(R.id.widget_moon, drawMoon(context, ((Number) moonPhase).doubleValue()));
        }
        views.setViewVisibility(R.id.widget_moon, moonPhase instanceof Number ? View.VISIBLE : View.GONE);
        String yi = joinItems(day == null ? null : day.optJSONArray("yi"), size == 1 ? 2 : Integer.MAX_VALUE);
        String ji = joinItems(day == null ? null : day.optJSONArray("ji"), size == 1 ? 2 : Integer.MAX_VALUE);
        views.setTextViewText(R.id.widget_yi, yi);
        views.setTextViewText(R.id.widget_ji, ji);
        views.setViewVisibility(R.id.widget_yi_row, yi.isEmpty() ? View.GONE : View.VISIBLE);
        views.setViewVisibility(R.id.widget_ji_row, ji.isEmpty() ? View.GONE : View.VISIBLE);
        return views;
    }

    /**
     * Without a frame (no sky data, or a lock-screen widget) only the placeholder shows. The sky is
     * the disc of radius 0.4 around the centre; the horizon variant unrolls it into a strip with
     * CalendarDrawHelper.projectPoint, zenith at the top and the horizon at the bottom.
     */
    public static RemoteViews createSkyViews(Context context, JSONObject entry, boolean isHorizon) {
        RemoteViews views = new RemoteViews(context.getPackageName(), isHorizon ? R.layout.calendar_widget_horizon : R.layout.calendar_widget_sky);
        views.setOnClickPendingIntent(R.id.widget_root, CalendarWidgetProvider.createOpenPendingIntent(context, isHorizon ? "horizon" : "sky", entry));
        views.setViewVisibility(R.id.widget_empty, entry == null ? View.VISIBLE : View.GONE);
        views.setViewVisibility(R.id.widget_chart, entry == null ? View.GONE : View.VISIBLE);
        views.setViewVisibility(R.id.widget_caption, entry == null ? View.GONE : View.VISIBLE);
        if (entry == null) {
            return views;
        }
        CalendarDrawHelper helper = new CalendarDrawHelper(context);
        // 360 px per unit, the scale the helper's stroke and text sizes assume. The strip ends at
        // y 0.289, where projectPoint puts the horizon, plus the same margin as at the top.
        Bitmap bitmap = Bitmap.createBitmap(360, isHorizon ? 116 : 360, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.scale(360f, 360f);
        helper.setStrokePaint(helper.gridColor, 255, 2f);
        if (isHorizon) {
            canvas.drawLine(0.05f, 0.28888889f, 0.95f, 0.28888889f, helper.paint);
        } else {
            canvas.drawCircle(0.5f, 0.5f, 0.4f, helper.paint);
        }
        helper.drawCurves(canvas, entry.optJSONArray("referenceCircles"), isHorizon);
        JSONArray lines = entry.optJSONArray("lines");
        for (int index = 0; lines != null && index < lines.length(); index++) {
            JSONObject line = lines.optJSONObject(index);
            PointF from = line == null ? null : place(line.optDouble("x1"), line.optDouble("y1"), isHorizon);
            PointF to = line == null ? null : place(line.optDouble("x2"), line.optDouble("y2"), isHorizon);
            // A segment across the strip's seam would be drawn the long way round, so it is left out.
            if (from == null || to == null || isHorizon && Math.abs(to.x - from.x) > 0.45f) continue;
            helper.setStrokePaint(helper.parseColorOption(line, helper.gridColor), 255, 1.5f);
            canvas.drawLine(from.x, from.y, to.x, to.y, helper.paint);
        }
        JSONArray points = entry.optJSONArray("points");
        for (int index = 0; points != null && index < points.length(); index++) {
            JSONObject point = points.optJSONObject(index);
            PointF at = point == null ? null : place(point.optDouble("x"), point.optDouble("y"), isHorizon);
            if (at == null) continue;
            helper.setStrokePaint(helper.parseColorOption(point, helper.textColor), 255, 0);
            canvas.drawCircle(at.x, at.y, (float) point.optDouble("size", 2) / 360f, helper.paint);
        }
        JSONArray labels = entry.optJSONArray("labels");
        for (int index = 0; labels != null && index < labels.length(); index++) {
            JSONObject label = labels.optJSONObject(index);
            PointF at = label == null ? null : place(label.optDouble("x"), label.optDouble("y"), isHorizon);
            if (at == null || optText(label, "text", "").isEmpty()) continue;
            helper.drawText(canvas, label.optString("text"), at.x, at.y, helper.parseColorOption(label, helper.todayColor), 14f, true);
        }
        views.setImageViewBitmap(R.id.widget_chart, bitmap);
        views.setContentDescription(R.id.widget_chart, context.getString(isHorizon ? R.string.widget_horizon_chart_description : R.string.widget_sky_chart_description));
        views.setTextViewText(R.id.widget_caption, optText(entry, "caption", DateFormat.getTimeFormat(context).format(new Date(entry.optLong("at")))));
        return views;
    }

    /** Null for a missing coordinate or one outside the unit square. */
    private static PointF place(double x, double y, boolean isHorizon) {
        if (!CalendarDrawHelper.isInUnitSquare((float) x, (float) y)) return null;
        return isHorizon ? CalendarDrawHelper.projectPoint((float) x, (float) y) : new PointF((float) x, (float) y);
    }

    private static String joinItems(JSONArray items, int limit) {
        StringBuilder text = new StringBuilder();
        for (int index = 0, used = 0; items != null && index < items.length() && used < limit; index++) {
            Object item = items.opt(index);
            if (!(item instanceof String) || ((String) item).isEmpty()) continue;
            text.append(used++ == 0 ? "" : " ").append(item);
        }
        return text.toString();
    }

    /**
     * The dark disc with its lit part: waxing lights the right limb, waning the left, and the
     * terminator sweeps across at cos(2π·phase) of the radius.
     */
    private static Bitmap drawMoon(Context context, double phase) {
        Bitmap bitmap = Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(context.getColor(R.color.widget_disc_dark));
        canvas.drawCircle(48f, 48f, 44f, paint);
        double cycle = phase - Math.floor(phase);
        double terminator = Math.cos(2 * Math.PI * cycle);
        int side = cycle < 0.5 ? 1 : -1;
        Path lit = new Path();
        for (int step = 0; step <= 64; step++) {
            // Down the limb, then back up along the terminator.
            double angle = Math.PI * (step <= 32 ? step : 64 - step) / 32;
            double width = step <= 32 ? 1 : terminator;
            float x = (float) (48 + side * 44 * width * Math.sin(angle));
            float y = (float) (48 - 44 * Math.cos(angle));
            if (step == 0) lit.moveTo(x, y); else lit.lineTo(x, y);
        }
        lit.close();
        paint.setColor(context.getColor(R.color.widget_background));
        canvas.drawPath(lit, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2f);
        paint.setColor(context.getColor(R.color.widget_border));
        canvas.drawCircle(48f, 48f, 44f, paint);
        return bitmap;
    }
}
