/*
 * Robolectric tests that drive the CalendarAppearance bridge plugin through Page, posting
 * setAppearance calls the way the web page does. An unsupported palette or mode is answered with
 * an error and leaves the saved palette unchanged. An accepted call is stored in the
 * "calendar-appearance" preferences, repaints the status bar, navigation bar and window
 * background, and rebuilds home-screen widgets. Widget updates run on
 * CalendarWidgetProvider.executor, so checks on widget views first wait for that executor.
 */
package cn.velvevo.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.Window;

import app.bridge.AppearanceModule;
import app.bridge.CalendarWidgetProvider;
import app.bridge.SystemBarBackgroundDrawable;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowRecordingWebView.class})
public class CalendarAppearanceTest {
    // Blocks until an empty task submitted to the widget executor has run. On a sequential
    // executor, this means widget work queued earlier is finished before the test reads widget
    // views.
    private static void drainWidgetThread() throws Exception {
        CalendarWidgetProvider.executor.submit(() -> {}).get();
    }

    @Test
    public void setAppearanceSavesRepaintsAndRedrawsWidgets() throws Exception {
        Page page = new Page();
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(page.activity));
        // Each update then builds a new View object, so a redraw shows up as a different instance
        // that assertNotSame can detect.
        widgets.setAlwaysRecreateViewsDuringUpdate(true);
        int widget = widgets.createWidget(CalendarWidgetProvider$Today.class, R.layout.calendar_widget_today);
        // Drained so that `before` is the view after any creation-time update, not one that is
        // still pending.
        drainWidgetThread();
        View before = widgets.getViewFor(widget);

        // Await returns null after the 10_000 ms timeout, so a call that is never answered fails
        // here with a NullPointerException rather than an assertion.
        JSONObject refused = page.await(page.post("CalendarAppearance", "setAppearance", new JSONObject().put("palette", "purple")), 10_000);
        assertEquals("Unsupported appearance palette.", refused.getJSONObject("error").getString("message"));

        JSONObject answer = page.await(page.post("CalendarAppearance", "setAppearance", new JSONObject().put("palette", "blue").put("mode", "dark").put("dark", true)), 10_000);
        assertFalse(answer.has("error"));
        SharedPreferences prefs = page.activity.getSharedPreferences("calendar-appearance", 0);
        assertEquals("blue", prefs.getString("palette", null));
        assertEquals("dark", prefs.getString("mode", null));

        Window window = page.activity.getWindow();
        // The status bar takes the palette's status colour, while the navigation bar and the decor
        // background share the background colour. The drawable's border carries the status colour.
        assertEquals(AppearanceModule.blueDarkStatus, window.getStatusBarColor());
        assertEquals(AppearanceModule.blueDarkBackground, window.getNavigationBarColor());
        SystemBarBackgroundDrawable bars = (SystemBarBackgroundDrawable) window.getDecorView().getBackground();
        assertEquals(AppearanceModule.blueDarkBackground, bars.color);
        assertEquals(AppearanceModule.blueDarkStatus, bars.border);

        // The redraw for the new appearance is queued asynchronously, so the executor is drained
        // again before comparing views.
        drainWidgetThread();
        assertNotSame(before, widgets.getViewFor(widget));
    }

    @Test
    public void theWindowDrawsInTheChosenColours() throws Exception {
        Page page = new Page();
        page.await(page.post("CalendarAppearance", "setAppearance", new JSONObject().put("palette", "red").put("mode", "dark").put("dark", true)), 10_000);
        View decor = page.activity.getWindow().getDecorView();
        // The decor is given an exact 360x640 size so that draw has a laid-out frame. Pixel (180,
        // 639) is the middle of the bottom row.
        decor.measure(View.MeasureSpec.makeMeasureSpec(360, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 360, 640);
        Bitmap frame = Bitmap.createBitmap(360, 640, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(frame));
        assertEquals(AppearanceModule.redDarkBackground, frame.getPixel(180, 639));
    }

    @Test
    public void launchPaintsTheSavedPaletteAndSystemModeFollowsTheNight() throws Exception {
        // The night qualifier makes the saved "system" mode resolve to the dark colours. The
        // preferences are committed before Page starts MainActivity, so launch reads them.
        RuntimeEnvironment.setQualifiers("+night");
        RuntimeEnvironment.getApplication().getSharedPreferences("calendar-appearance", 0).edit()
                .putString("palette", "red").putString("mode", "system").commit();
        Page page = new Page();
        // Lets main-thread work queued during launch run before the window colours are read.
        page.idle();
        Window window = page.activity.getWindow();
        assertEquals(AppearanceModule.redDarkStatus, window.getStatusBarColor());
        assertEquals(AppearanceModule.redDarkBackground, window.getNavigationBarColor());

        // "green" is not refused here; the unsupported mode alone rejects the whole call, and the
        // saved palette stays "red".
        JSONObject refused = page.await(page.post("CalendarAppearance", "setAppearance", new JSONObject().put("palette", "green").put("mode", "sepia")), 10_000);
        assertEquals("Unsupported appearance mode.", refused.getJSONObject("error").getString("message"));
        assertEquals("red", page.activity.getSharedPreferences("calendar-appearance", 0).getString("palette", null));
    }
}
