/*
 * Carries home-screen widget launches into the web layer. f checks an incoming intent against the
 * token kept in the "calendar-widgets" preferences, stores at most one accepted route in
 * pendingRoute, and emits a "widgetRoute" event that holds only the route name. The page then
 * calls consumeRoute to take the full route, which also clears it, so each route is handed out
 * once. publish only checks that a snapshot object is present and passes the rest of the work to a
 * PluginStepTask through runOnUiThread.
 */
package app.bridge;

import android.content.Context;
import android.content.Intent;
import android.os.BadParcelableException;

import androidx.emoji2.text.PluginStepTask;

import app.plugin.annotation.PluginAnnotation;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicReference;

import app.plugin.task.JsResult;
import app.plugin.task.Plugin;
import app.plugin.task.PluginCall;
import app.plugin.task.PluginMethod;

@PluginAnnotation(name = "CalendarWidgets")
public class CalendarWidgetsPlugin extends Plugin {
    /**
     * Holds the latest accepted route. f writes it and consumeRoute takes it atomically, so a
     * newer launch replaces a route that has not been consumed yet.
     */
    public final AtomicReference<WidgetRoute> pendingRoute = new AtomicReference<>();

    @PluginMethod
    public void publish(PluginCall call) {
        final JsResult snapshot = call.getObject("snapshot", null);
        if (snapshot == null) {
            call.reject("缺少小组件数据", null, null);
            return;
        }
        a.b.runOnUiThread(new PluginStepTask(this, call, snapshot, 4));
    }

    @PluginMethod
    public void consumeRoute(PluginCall call) {
        // getAndSet(null) reads and clears in one step, so two calls never receive the same route.
        // With nothing pending, an empty result is resolved.
        WidgetRoute route = pendingRoute.getAndSet(null);
        JsResult result = new JsResult();
        if (route != null) {
            final String locationKey = route.locationKey;
            result.putString("route", route.route);
            // "at" and "locationKey" are sent only as a pair. A route built with a null key, as
            // for "today" or "calendar", yields "route" alone.
            if (locationKey != null) {
                result.putLong("at", route.at);
                result.putString("locationKey", locationKey);
            }
        }
        call.resolve(result);
    }

    @Override
    public final void f(Intent intent) {
        Context context = a.b;
        ExecutorService executor = CalendarWidgetProvider.executor;
        WidgetRoute route = null;
        if ("cn.velvevo.calendar.OPEN_WIDGET".equals(intent.getAction())) {
            try {
                // Only launches carrying the token stored by the widget are accepted.
                String token = intent.getStringExtra("widget_route_token");
                if (token != null && token.equals(context.getSharedPreferences("calendar-widgets", Context.MODE_PRIVATE)
                        .getString("widget_route_token", null))) {
                    // Once the token is removed, passing the same intent object to f again finds a
                    // null token and is ignored.
                    intent.removeExtra("widget_route_token");
                    String target = intent.getStringExtra("route");
                    if ("sky".equals(target) || "horizon".equals(target)) {
                        long at = intent.getLongExtra("at", 0L);
                        String locationKey = intent.getStringExtra("locationKey");
                        long now = System.currentTimeMillis();
                        // The time and location are kept only if at most 48 hours old and the key is sane.
                        if (at > 0L && at <= now && now - at <= 172_800_000L && locationKey != null
                                && !locationKey.isEmpty() && locationKey.length() <= 180) {
                            route = new WidgetRoute(target, at, locationKey);
                        } else {
                            // A stale, future or missing time, or a bad key, still opens the sky
                            // or horizon route, but with 0 and null in place of a position.
                            route = new WidgetRoute(target, 0L, null);
                        }
                    } else if ("today".equals(target) || "calendar".equals(target)) {
                        route = new WidgetRoute(target, 0L, null);
                    }
                }
            } catch (BadParcelableException ignored) {
            }
        }
        // Listeners hear only about accepted routes. The event carries just the name, so the time
        // and location have to be fetched through consumeRoute.
        if (route == null) return;
        pendingRoute.set(route);
        JsResult result = new JsResult();
        result.putString("route", route.route);
        notifyListeners("widgetRoute", result, false);
    }
}
