package cn.velvevo.calendar;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

/**
 * The device's sensors and location for StarFinderSensors: a rotation-vector and a gravity sensor
 * that, while the page waits, keep sending samples of a device lying flat, screen up, top edge to
 * north; and a fresh fix for each location request (the line's "fix" {latitude, longitude}, else
 * Beijing). The start command's hook for the sensors job.
 */
public final class SensorHost implements PageRunner.Hook {
    private long lastSample;

    private static SensorManager sensors() {
        return (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
    }

    @Override
    public void before() {
        shadowOf(sensors()).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR));
        shadowOf(sensors()).addSensor(ShadowSensor.newInstance(Sensor.TYPE_GRAVITY));
    }

    @Override
    public void waiting(Page page, JSONObject call) {
        LocationManager locations = (LocationManager) page.activity.getSystemService(Context.LOCATION_SERVICE);
        if (!shadowOf(locations).getLocationUpdateListeners().isEmpty()) {
            JSONObject at = call.optJSONObject("fix");
            for (String provider : locations.getProviders(true)) {
                Location fix = new Location(provider);
                fix.setLatitude(at == null ? 39.9042 : at.optDouble("latitude"));
                fix.setLongitude(at == null ? 116.4074 : at.optDouble("longitude"));
                fix.setAccuracy(10);
                fix.setTime(System.currentTimeMillis());
                fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
                shadowOf(locations).simulateLocation(fix);
            }
        }
        long now = SystemClock.elapsedRealtimeNanos();
        if (now > lastSample) {
            lastSample = now;
            sample(Sensor.TYPE_ROTATION_VECTOR, now, 0, 0, 0, 1);
            sample(Sensor.TYPE_GRAVITY, now, 0, 0, SensorManager.GRAVITY_EARTH);
        }
    }

    private static void sample(int type, long timestamp, float... values) {
        shadowOf(sensors()).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensors().getDefaultSensor(type))
                .setValues(values).setTimestamp(timestamp).setAccuracy(SensorManager.SENSOR_STATUS_ACCURACY_HIGH).build());
    }
}
