/*
 * Gives the web layer location fixes and orientation. Every plugin method and the permission
 * callback post their work to a main-looper handler. A fix request first needs permission, then
 * requestLocationFix answers from the freshest cached fix no older than two minutes, or else
 * registers one listener on each usable provider and arms a 25-second timeout. finishPending
 * settles pendingCallback and tears down the listener and timeout; resolveRequest settles
 * pendingLocationCallback with a permission status. g and e stop the sensors and reject both open
 * calls with LOCATION_UNAVAILABLE.
 */
package app.bridge;

import android.content.Context;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import androidx.emoji2.text.PluginStepTask;

import annotation.PermissionAnnotation;
import annotation.PermissionCallback;
import app.plugin.annotation.PluginAnnotation;

import java.util.ArrayList;
import java.util.List;

import app.plugin.task.JsResult;
import app.plugin.task.PermissionState;
import app.plugin.task.Plugin;
import app.plugin.task.PluginCall;
import app.plugin.task.PluginMethod;

@PluginAnnotation(
        name = "StarFinderSensors",
        permissions = {
            @PermissionAnnotation(
                    alias = "coarseLocation",
                    strings = {"android.permission.ACCESS_COARSE_LOCATION"}),
            @PermissionAnnotation(
                    alias = "fineLocation",
                    strings = {"android.permission.ACCESS_FINE_LOCATION"})
        })
public class StarFinderSensors extends Plugin {
    private static final String ERR_PERMISSION = "LOCATION_PERMISSION_DENIED";
    private static final String ERR_UNAVAILABLE = "LOCATION_UNAVAILABLE";
    private static final String ERR_DISABLED = "LOCATION_DISABLED";
    // 120,000,000,000 ns is 120 seconds. isFreshLocation rejects cached fixes older than this.
    private static final long LOCATION_CACHE_MAX_AGE_NANOS = 120_000_000_000L;
    // Delay before the posted timeout task runs if no update has settled the request by then.
    private static final long LOCATION_TIMEOUT_MILLIS = 25_000L;

    // Uses the main looper, the same looper that location updates are registered on in
    // requestLocationFix.
    public final Handler handler = new Handler(Looper.getMainLooper());

    public SensorManager sensorManager;
    public LocationManager locationManager;
    public OrientationTracker orientationListener;
    public PluginCall pendingCallback;
    public PluginCall pendingLocationCallback;
    public PluginCall permissionCallback;
    public PluginStepTask timeoutTask;
    public ProviderLocationListener locationListener;
    public long fixStartNanos;
    // Set once a permission prompt is issued, so a repeat request is rejected instead of prompting
    // again. This code clears it again only on the path where the request throws.
    public boolean permissionRequested;
    public boolean running = true;
    public boolean destroyed = false;

    // A fix counts only if it has accuracy, a positive wall time, coordinates accepted by
    // AppHelpers.isValidLocation, finite non-negative accuracy, and an elapsed-realtime stamp in
    // (0, nowNanos] no more than 120 s old. Example: nowNanos at 500 s and a fix at 350 s gives an
    // age of 150 s, so the fix is rejected.
    public static boolean isFreshLocation(Location location, long nowNanos) {
        if (location == null || !location.hasAccuracy() || location.getTime() <= 0) return false;
        final double latitude = location.getLatitude();
        final double longitude = location.getLongitude();
        final double accuracy = location.getAccuracy();
        final long fixNanos = location.getElapsedRealtimeNanos();
        return AppHelpers.isValidLocation(latitude, longitude, 0.0)
                && Double.isFinite(accuracy) && accuracy >= 0
                && fixNanos > 0 && fixNanos <= nowNanos
                && nowNanos - fixNanos <= LOCATION_CACHE_MAX_AGE_NANOS;
    }

    @Override
    public final void k() {
        // If locationManager ends up null, getEnabledProviders returns an empty list and
        // requestLocationFix ends with LOCATION_UNAVAILABLE before it touches the manager.
        sensorManager = (SensorManager) a.b.getSystemService(Context.SENSOR_SERVICE);
        locationManager = (LocationManager) a.b.getSystemService(Context.LOCATION_SERVICE);
    }

    @Override
    public final void h() {
        running = true;
    }

    @Override
    public final void g() {
        running = false;
        // Stopping sensors and settling both open calls leaves no registered listener or waiting
        // call behind.
        stopSensors();
        resolveRequest(ERR_UNAVAILABLE);
        finishPending(ERR_UNAVAILABLE, null);
    }

    @Override
    public final void e() {
        destroyed = true;
        running = false;
        stopSensors();
        resolveRequest(ERR_UNAVAILABLE);
        finishPending(ERR_UNAVAILABLE, null);
        // Clearing the handler also drops the pending timeout and any queued plugin actions.
        handler.removeCallbacksAndMessages(null);
    }

    @PluginMethod
    public void getCapabilities(PluginCall call) {
        postToHandler(new ActionRunnable(this, call, 1));
    }

    @PluginMethod
    public void prepareLocation(PluginCall call) {
        postToHandler(new ActionRunnable(this, call, 4));
    }

    @PluginMethod
    public void requestLocation(PluginCall call) {
        postToHandler(new ActionRunnable(this, call, 0));
    }

    @PermissionCallback
    private void locationPermission(PluginCall call) {
        postToHandler(new ActionRunnable(this, call, 5));
    }

    @PluginMethod
    public void startOrientation(PluginCall call) {
        postToHandler(new ActionRunnable(this, call, 3));
    }

    @PluginMethod
    public void stopOrientation(PluginCall call) {
        postToHandler(new ActionRunnable(this, call, 2));
    }

    public final void requestLocationAccess(PluginCall call) {
        // A second attempt is not prompted again. The call is rejected if it is
        // pendingLocationCallback; otherwise the open fix request in pendingCallback is rejected.
        if (permissionRequested) {
            if (call == pendingLocationCallback) resolveRequest(ERR_UNAVAILABLE);
            else finishPending(ERR_UNAVAILABLE, null);
            return;
        }
        permissionRequested = true;
        permissionCallback = call;
        try {
            // The outcome arrives through the locationPermission callback, which posts its own
            // action.
            requestPermissionForAliases(new String[]{"coarseLocation", "fineLocation"}, call, "locationPermission");
        } catch (RuntimeException error) {
            // Resetting both fields lets a later call prompt again.
            permissionRequested = false;
            permissionCallback = null;
            if (call == pendingLocationCallback) resolveRequest(ERR_UNAVAILABLE);
            else finishPending(ERR_UNAVAILABLE, null);
        }
    }

    public final void requestLocationFix(PluginCall call) {
        // The order of checks picks the error: no permission gives LOCATION_PERMISSION_DENIED, no
        // known provider gives LOCATION_UNAVAILABLE, and location switched off gives
        // LOCATION_DISABLED.
        if (!hasLocationPermission()) {
            finishPending(ERR_PERMISSION, null);
            return;
        }
        final List<String> providers = getEnabledProviders();
        if (providers.isEmpty()) {
            finishPending(ERR_UNAVAILABLE, null);
            return;
        }
        if (!isLocationEnabled()) {
            finishPending(ERR_DISABLED, null);
            return;
        }
        // Read once, so every cached candidate is aged against the same instant.
        fixStartNanos = SystemClock.elapsedRealtimeNanos();

        // Prefer the newest cached fix; on equal age, the more accurate one.
        Location newest = null;
        for (String provider : providers) {
            // gps is used only with fine permission; with coarse permission only, the fused and
            // network providers are the ones tried.
            if ("gps".equals(provider) && !hasFineLocation()) continue;
            try {
                if (!locationManager.isProviderEnabled(provider)) continue;
                Location candidate = locationManager.getLastKnownLocation(provider);
                if (!isFreshLocation(candidate, fixStartNanos)) continue;
                // Example: fused at 100 s with 30 m and network at 100 s with 15 m leaves network;
                // gps at 101 s would win whatever its accuracy. A full tie keeps the provider seen
                // first.
                if (newest == null || candidate.getElapsedRealtimeNanos() > newest.getElapsedRealtimeNanos()
                        || (candidate.getElapsedRealtimeNanos() == newest.getElapsedRealtimeNanos()
                        && candidate.getAccuracy() < newest.getAccuracy())) {
                    newest = candidate;
                }
            } catch (SecurityException error) {
                if (!hasLocationPermission()) {
                    finishPending(ERR_PERMISSION, null);
                    return;
                }
            } catch (IllegalArgumentException ignored) {
            }
        }
        if (newest != null) {
            // The result is flagged as cached, and its age is measured against a new clock reading
            // rather than fixStartNanos.
            finishPending(null, toLocationMap(newest, true, SystemClock.elapsedRealtimeNanos()));
            return;
        }

        // The listener is stored before registration, so finishPending can remove it from every
        // provider, even after a partial failure.
        final ProviderLocationListener listener = new ProviderLocationListener(this, call);
        locationListener = listener;
        int registered = 0;
        for (String provider : providers) {
            if ("gps".equals(provider) && !hasFineLocation()) continue;
            try {
                if (!locationManager.isProviderEnabled(provider)) continue;
                locationManager.requestLocationUpdates(provider,
                        0, 0, listener, Looper.getMainLooper());
                registered++;
            } catch (SecurityException error) {
                if (!hasLocationPermission()) {
                    finishPending(ERR_PERMISSION, null);
                    return;
                }
            } catch (IllegalArgumentException ignored) {
            }
        }
        // With no provider registered, the error depends on whether location is switched on at
        // this moment.
        if (registered == 0) {
            finishPending(isLocationEnabled() ? ERR_UNAVAILABLE : ERR_DISABLED, null);
            return;
        }
        // The timeout is posted only after at least one provider is listening; finishPending
        // removes it.
        timeoutTask = new PluginStepTask(this, call, listener, 8);
        handler.postDelayed(timeoutTask, LOCATION_TIMEOUT_MILLIS);
    }

    // Clears pendingCallback before acting, and tears down the timeout and listener even when no
    // call is open. A non-null error wins over location and is passed as both code and message.
    public final void finishPending(String error, JsResult location) {
        PluginCall call = pendingCallback;
        pendingCallback = null;
        if (timeoutTask != null) handler.removeCallbacks(timeoutTask);
        timeoutTask = null;
        if (locationManager != null && locationListener != null) {
            try {
                // Failures here are ignored so that teardown still reaches the waiting call.
                locationManager.removeUpdates(locationListener);
            } catch (RuntimeException ignored) {
            }
        }
        locationListener = null;
        if (call == null) return;
        if (error != null) call.reject(error, error, null);
        else call.resolve(location);
    }

    // Clears the field first, so a second call does nothing. With no error it resolves granted,
    // accuracy as fine, coarse or none, and whether location is enabled.
    public final void resolveRequest(String error) {
        PluginCall call = pendingLocationCallback;
        pendingLocationCallback = null;
        if (call == null) return;
        if (error != null) {
            call.reject(error, error, null);
            return;
        }
        JsResult status = new JsResult();
        status.putBoolean("granted", hasLocationPermission());
        status.putString("accuracy", hasFineLocation() ? "fine"
                : hasLocationPermission() ? "coarse" : "none");
        status.putBoolean("enabled", isLocationEnabled());
        call.resolve(status);
    }

    public final boolean hasFineLocation() {
        // An alias with no GRANTED entry, including a missing one, counts as not granted.
        return PermissionState.GRANTED == getPermissionStates().get("fineLocation");
    }

    public final boolean hasLocationPermission() {
        return hasFineLocation()
                || PermissionState.GRANTED == getPermissionStates().get("coarseLocation");
    }

    public final boolean isLocationEnabled() {
        if (locationManager == null) return false;
        try {
            // From API 28 the system-wide location switch is read directly. Earlier versions count
            // location as on if any listed provider is enabled.
            if (Build.VERSION.SDK_INT >= 28) {
                return locationManager.isLocationEnabled();
            }
            for (String provider : getEnabledProviders()) {
                if (locationManager.isProviderEnabled(provider)) return true;
            }
        } catch (RuntimeException ignored) {
        }
        return false;
    }

    public final ArrayList<String> getEnabledProviders() {
        ArrayList<String> providers = new ArrayList<>();
        if (locationManager == null) return providers;
        try {
            List<String> available = locationManager.getAllProviders();
            // This order, fused (API 31+) then gps then network, is the order both loops in
            // requestLocationFix visit providers.
            if (Build.VERSION.SDK_INT >= 31 && available.contains(LocationManager.FUSED_PROVIDER)) {
                providers.add(LocationManager.FUSED_PROVIDER);
            }
            if (available.contains(LocationManager.GPS_PROVIDER)) providers.add(LocationManager.GPS_PROVIDER);
            if (available.contains(LocationManager.NETWORK_PROVIDER)) providers.add(LocationManager.NETWORK_PROVIDER);
        } catch (RuntimeException ignored) {
        }
        return providers;
    }

    public final JsResult toLocationMap(Location location, boolean cached, long nowNanos) {
        JsResult result = new JsResult();
        result.putDouble("latitude", location.getLatitude());
        result.putDouble("longitude", location.getLongitude());
        result.putDouble("accuracy", location.getAccuracy());
        result.putLong("timestamp", location.getTime());
        long fixNanos = location.getElapsedRealtimeNanos();
        // age is in milliseconds and never below zero. Example: nowNanos 5,000,000,000 and a fix
        // at 3,500,000,000 gives 1500.
        result.putLong("age", Math.max(0, (nowNanos - fixNanos) / 1_000_000L));
        result.putString("provider", location.getProvider());
        result.putBoolean("cached", cached);
        // Altitude is added only with fine permission and a finite value.
        if (hasFineLocation() && location.hasAltitude() && Double.isFinite(location.getAltitude()))
            result.putDouble("altitude", location.getAltitude());
        return result;
    }

    public final void stopSensors() {
        // The field is cleared before unregistering, so repeated calls are harmless.
        OrientationTracker listener = orientationListener;
        orientationListener = null;
        if (listener == null || sensorManager == null) return;
        try {
            sensorManager.unregisterListener(listener);
        } catch (RuntimeException ignored) {
        }
    }

    public final void postToHandler(Runnable runnable) {
        handler.post(runnable);
    }

    // values needs at least three elements, mapped in order to east, north and up.
    public static JsResult toEnuMap(StarFinderSensors sensors, double[] values) {
        JsResult result = new JsResult();
        result.putDouble("east", values[0]);
        result.putDouble("north", values[1]);
        result.putDouble("up", values[2]);
        return result;
    }
}
