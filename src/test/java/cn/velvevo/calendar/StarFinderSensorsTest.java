package cn.velvevo.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowRecordingWebView.class})
public class StarFinderSensorsTest {
    private static JSONObject answer(Page page, String method, JSONObject options) throws Exception {
        return page.await(page.post("StarFinderSensors", method, options), 10_000);
    }

    @Test
    public void locationNeedsPermissionAndAnswersFreshFix() throws Exception {
        Page page = new Page();
        String denied = page.post("StarFinderSensors", "requestLocation", null);
        JSONObject refused = null;
        for (int i = 0; i < 500 && refused == null; i++) {
            page.answerPermissions(false);
            refused = page.await(denied, 10);
        }
        assertEquals("LOCATION_PERMISSION_DENIED", refused.getJSONObject("error").getString("code"));

        shadowOf(page.activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locations = (LocationManager) page.activity.getSystemService(Context.LOCATION_SERVICE);
        String asked = page.post("StarFinderSensors", "requestLocation", null);
        for (int i = 0; i < 500 && shadowOf(locations).getLocationUpdateListeners().isEmpty(); i++) page.idle();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(39.9);
        fix.setLongitude(116.4);
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locations).simulateLocation(fix);
        JSONObject located = page.await(asked, 10_000).getJSONObject("data");
        assertEquals(39.9, located.getDouble("latitude"), 1e-9);
        assertEquals(116.4, located.getDouble("longitude"), 1e-9);
        assertEquals(false, located.getBoolean("cached"));
    }

    @Test
    public void orientationEventsFromRotationAndGravity() throws Exception {
        Page page = new Page();
        ShadowSensorManager sensors = shadowOf((SensorManager) page.activity.getSystemService(Context.SENSOR_SERVICE));
        Sensor rotation = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
        Sensor gravity = ShadowSensor.newInstance(Sensor.TYPE_GRAVITY);
        sensors.addSensor(rotation);
        sensors.addSensor(gravity);
        JSONObject capabilities = answer(page, "getCapabilities", null).getJSONObject("data");
        assertTrue(capabilities.getBoolean("orientation"));
        assertTrue(capabilities.getBoolean("location"));
        assertEquals("android", capabilities.getString("platform"));

        String listener = page.post("StarFinderSensors", "addListener", new JSONObject().put("eventName", "orientation"));
        JSONObject far = new JSONObject().put("sessionId", "s1").put("observer", new JSONObject().put("latitude", 120).put("longitude", 116.4));
        assertEquals("INVALID_OBSERVER", answer(page, "startOrientation", far).getJSONObject("error").getString("code"));
        JSONObject started = answer(page, "startOrientation", far.put("observer", new JSONObject().put("latitude", 39.9).put("longitude", 116.4)))
                .getJSONObject("data");
        assertTrue(started.getBoolean("started"));
        assertEquals("s1", started.getString("sessionId"));

        // The device lies flat, screen up, its top edge to magnetic north.
        page.idle();
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(gravity).setValues(new float[]{0, 0, 9.81f})
                .setTimestamp(SystemClock.elapsedRealtimeNanos()).setAccuracy(SensorManager.SENSOR_STATUS_ACCURACY_HIGH).build());
        for (int i = 0; i < 20; i++) page.idle();
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(rotation).setValues(new float[]{0, 0, 0, 1})
                .setTimestamp(SystemClock.elapsedRealtimeNanos()).setAccuracy(SensorManager.SENSOR_STATUS_ACCURACY_HIGH).build());
        List<JSONObject> events = events(page, listener);
        JSONObject last = events.get(events.size() - 1);
        assertEquals("s1", last.getString("sessionId"));
        assertEquals(-1, last.getJSONObject("forward").getDouble("up"), 1e-6);
        assertTrue(last.getJSONObject("up").getDouble("north") > 0.9);
        assertEquals(-90, last.getJSONObject("tilt").getDouble("altitude"), 1e-6);

        assertEquals(0, answer(page, "stopOrientation", null).getJSONObject("data").length());
        events(page, listener);
        for (int i = 0; i < 20; i++) page.idle();
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(rotation).setValues(new float[]{0, 0, 0, 1})
                .setTimestamp(SystemClock.elapsedRealtimeNanos()).setAccuracy(SensorManager.SENSOR_STATUS_ACCURACY_HIGH).build());
        assertEquals(0, events(page, listener).size());
    }

    private static List<JSONObject> events(Page page, String listener) throws Exception {
        List<JSONObject> events = new ArrayList<>();
        for (int i = 0; i < 10; i++) page.idle();
        for (String script : page.newScripts()) {
            JSONObject message = Page.message(script);
            if (message != null && listener.equals(message.optString("callbackId"))) events.add(message.getJSONObject("data"));
        }
        return events;
    }
}
