package cn.velvevo.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowRecordingWebView.class})
public class StarFinderSensorsTest {
    private final SensorHost device = new SensorHost();

    /** Lets the device run while the page waits for the answer. */
    private JSONObject answer(Page page, String method, JSONObject options, JSONObject line) throws Exception {
        String id = page.post("StarFinderSensors", method, options);
        JSONObject answer = null;
        for (int i = 0; i < 500 && answer == null; i++) {
            device.waiting(page, line);
            answer = page.await(id, 10);
        }
        return answer;
    }

    /** The device runs for a while; the orientation events the page got meanwhile. */
    private List<JSONObject> events(Page page, String listener) throws Exception {
        List<JSONObject> events = new ArrayList<>();
        for (int i = 0; i < 30; i++) {
            device.waiting(page, new JSONObject());
            page.idle();
        }
        for (String script : page.newScripts()) {
            JSONObject message = Page.message(script);
            if (message != null && listener.equals(message.optString("callbackId"))) events.add(message.getJSONObject("data"));
        }
        return events;
    }

    @Test
    public void locationNeedsPermissionAndAnswersFreshFix() throws Exception {
        device.before();
        Page page = new Page();
        String denied = page.post("StarFinderSensors", "requestLocation", null);
        JSONObject refused = null;
        for (int i = 0; i < 500 && refused == null; i++) {
            page.answerPermissions(false);
            refused = page.await(denied, 10);
        }
        assertEquals("LOCATION_PERMISSION_DENIED", refused.getJSONObject("error").getString("code"));

        shadowOf(page.activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        JSONObject line = new JSONObject().put("fix", new JSONObject().put("latitude", 31.2).put("longitude", 121.5));
        JSONObject located = answer(page, "requestLocation", null, line).getJSONObject("data");
        assertEquals(31.2, located.getDouble("latitude"), 1e-9);
        assertEquals(121.5, located.getDouble("longitude"), 1e-9);
        assertFalse(located.getBoolean("cached"));
    }

    @Test
    public void orientationEventsUntilStopped() throws Exception {
        device.before();
        Page page = new Page();
        JSONObject capabilities = answer(page, "getCapabilities", null, new JSONObject()).getJSONObject("data");
        assertTrue(capabilities.getBoolean("orientation"));
        assertTrue(capabilities.getBoolean("location"));
        assertEquals("android", capabilities.getString("platform"));

        String listener = page.post("StarFinderSensors", "addListener", new JSONObject().put("eventName", "orientation"));
        JSONObject session = new JSONObject().put("sessionId", "s1").put("observer", new JSONObject().put("latitude", 120).put("longitude", 116.4));
        assertEquals("INVALID_OBSERVER", answer(page, "startOrientation", session, new JSONObject()).getJSONObject("error").getString("code"));
        session.put("observer", new JSONObject().put("latitude", 39.9).put("longitude", 116.4));
        JSONObject started = answer(page, "startOrientation", session, new JSONObject()).getJSONObject("data");
        assertTrue(started.getBoolean("started"));
        assertEquals("s1", started.getString("sessionId"));

        // Lying flat, screen up, top edge to magnetic north: the back camera looks down.
        List<JSONObject> events = events(page, listener);
        assertTrue(events.size() >= 2);
        JSONObject last = events.get(events.size() - 1);
        assertEquals("s1", last.getString("sessionId"));
        assertEquals(-1, last.getJSONObject("forward").getDouble("up"), 1e-6);
        assertTrue(last.getJSONObject("up").getDouble("north") > 0.9);
        assertEquals(-90, last.getJSONObject("tilt").getDouble("altitude"), 1e-6);

        assertEquals(0, answer(page, "stopOrientation", null, new JSONObject()).getJSONObject("data").length());
        events(page, listener);
        assertEquals(0, events(page, listener).size());
    }
}
