/*
 * Robolectric tests of the StarFinderSensors plugin as a page reaches it. Each call is posted from
 * a Page, and while the page waits, a SensorHost device is handed a JSON line each round, either a
 * location fix or nothing. answer() polls for one reply. events() runs the device for a while and
 * keeps only the orientation messages sent to one listener. The tests cover the location
 * permission, fresh and cached fixes and the ways a wait for a fix ends, orientation events until
 * stopped, and the orientation math in AppHelpers, which needs no page.
 */
package cn.velvevo.calendar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Surface;

import app.bridge.AppHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Runs under Robolectric with the web view shadow that keeps each evaluated script, which is how
 * replies and events reach the page.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowRecordingWebView.class})
public class StarFinderSensorsTest {
    // JUnit makes a new instance for each test method, so each test gets a fresh SensorHost. The
    // first two tests call before() on it; the third uses Robolectric's location manager instead.
    private final SensorHost device = new SensorHost();

    /** Lets the device run while the page waits for the answer. */
    private JSONObject answer(Page page, String method, JSONObject options, JSONObject line) throws Exception {
        // The call is posted first, then polled. Each of up to 500 rounds hands the device the
        // line and waits 10 in await. If no answer comes, null is returned and the caller's
        // getJSONObject fails the test with a NullPointerException.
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
        // Thirty rounds with an empty line give the device time to send several readings, and idle
        // runs the page's queued work between rounds.
        for (int i = 0; i < 30; i++) {
            device.waiting(page, new JSONObject());
            page.idle();
        }
        // Each new script is parsed. Scripts that are not messages give null, and messages for
        // other callback ids are skipped, so only this listener's data are kept.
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
        // The first request comes before any permission is granted. Each round the page refuses
        // the permission prompt until the reply arrives.
        String denied = page.post("StarFinderSensors", "requestLocation", null);
        JSONObject refused = null;
        for (int i = 0; i < 500 && refused == null; i++) {
            page.answerPermissions(false);
            refused = page.await(denied, 10);
        }
        assertEquals("LOCATION_PERMISSION_DENIED", refused.getJSONObject("error").getString("code"));

        // Both location permissions are granted before the second request. The line gives the
        // device a fix at 31.2, 121.5, and the reply must carry those coordinates with cached
        // false.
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
        // Latitude 120 lies outside −90..90, so the session is refused with INVALID_OBSERVER. The
        // same session id is then retried with latitude 39.9.
        assertEquals("INVALID_OBSERVER", answer(page, "startOrientation", session, new JSONObject()).getJSONObject("error").getString("code"));
        session.put("observer", new JSONObject().put("latitude", 39.9).put("longitude", 116.4));
        JSONObject started = answer(page, "startOrientation", session, new JSONObject()).getJSONObject("data");
        assertTrue(started.getBoolean("started"));
        assertEquals("s1", started.getString("sessionId"));

        // Lying flat, screen up, top edge to magnetic north: the back camera looks down.
        List<JSONObject> events = events(page, listener);
        // Two or more events show that the stream keeps running. Only the last is checked against
        // the flat pose: forward points straight down (up = −1), up points north by more than 0.9,
        // and the altitude is −90°.
        assertTrue(events.size() >= 2);
        JSONObject last = events.get(events.size() - 1);
        assertEquals("s1", last.getString("sessionId"));
        assertEquals(-1, last.getJSONObject("forward").getDouble("up"), 1e-6);
        assertTrue(last.getJSONObject("up").getDouble("north") > 0.9);
        assertEquals(-90, last.getJSONObject("tilt").getDouble("altitude"), 1e-6);

        // Stopping answers with empty data. The first events round after it is discarded, since
        // events sent before the stop took effect may still turn up there; the second round must
        // be empty.
        assertEquals(0, answer(page, "stopOrientation", null, new JSONObject()).getJSONObject("data").length());
        events(page, listener);
        assertEquals(0, events(page, listener).size());
    }

    @Test
    public void fixesComeFromAFreshCacheOrEndDisabledTimedOutOrPaused() throws Exception {
        // This test uses no SensorHost: fixes come from Robolectric's LocationManager shadow. Only
        // coarse permission is granted, so prepareLocation reports coarse accuracy.
        Page page = new Page();
        shadowOf(page.activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        JSONObject prepared = page.await(page.post("StarFinderSensors", "prepareLocation", null), 10_000).getJSONObject("data");
        assertEquals("coarse", prepared.getString("accuracy"));
        LocationManager locations = (LocationManager) page.activity.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // The fix is dated now on both clocks, wall time and elapsed realtime. The request is then
        // answered from it with cached true.
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(31.2);
        fix.setAccuracy(50);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locations).simulateLocation(fix);
        JSONObject cached = page.await(page.post("StarFinderSensors", "requestLocation", null), 10_000).getJSONObject("data");
        assertTrue(cached.getBoolean("cached"));
        assertEquals(31.2, cached.getDouble("latitude"), 1e-9);

        // Three minutes on, that fix is too old: the app waits for a new one, 25 s at most.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));
        // Both ends run the same way: post a request, then idle until the app has registered for
        // location updates, up to 500 rounds. Then either move the clock 26 s, one past the 25 s
        // limit, or pause the activity. Each must answer LOCATION_UNAVAILABLE and leave no update
        // listener registered.
        for (String end : new String[] {"timeout", "pause"}) {
            String waiting = page.post("StarFinderSensors", "requestLocation", null);
            for (int i = 0; i < 500 && shadowOf(locations).getLocationUpdateListeners().isEmpty(); i++) page.idle();
            if (end.equals("timeout")) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(26));
            else page.controller.pause();
            assertEquals("LOCATION_UNAVAILABLE", page.await(waiting, 10_000).getJSONObject("error").getString("code"));
            assertTrue(shadowOf(locations).getLocationUpdateListeners().isEmpty());
        }
        // After resuming, location is switched off, and a new request must end with
        // LOCATION_DISABLED.
        page.controller.resume();
        shadowOf(locations).setLocationEnabled(false);
        assertEquals("LOCATION_DISABLED", page.await(page.post("StarFinderSensors", "requestLocation", null), 10_000).getJSONObject("error").getString("code"));
    }

    @Test
    public void orientationMathFollowsTheScreenAndRefusesBadInput() {
        // Upright in portrait: level and unrolled; with the screen turned a quarter the same pose rolls 90°.
        double[] upright = AppHelpers.getDeviceOrientationAngles(0, 9.81, 0, Surface.ROTATION_0);
        assertEquals(0, upright[0], 1e-9);
        assertEquals(0, upright[1], 1e-9);
        assertEquals(-90, AppHelpers.getDeviceOrientationAngles(0, 9.81, 0, Surface.ROTATION_90)[1], 1e-9);
        // Flat on its back the screen axes carry no roll.
        assertTrue(Double.isNaN(AppHelpers.getDeviceOrientationAngles(0, 0, 9.81, Surface.ROTATION_0)[1]));
        // Declination 90° turns the horizontal part (0, 1) into (1, 0), and the third component,
        // 0.5, passes through unchanged.
        assertArrayEquals(new double[] {1, 0, 0.5}, AppHelpers.applyDeclination(new double[] {0, 1, 0.5}, 90), 1e-9);
        // A sample 2.5 ms old is dated 3 ms back; one over a second old is refused.
        assertEquals(997, AppHelpers.computeEpochOffset(10_000_000, 0, 12_500_000, 1000));
        // The sample is 12_500_000 − 10_000_000 ns = 2.5 ms old, so 1000 − 3 gives 997. Three
        // inputs must be refused: a sample 2_000_000_000 − 1 ns old, about 2 s; a matrix whose
        // middle row (0, 1, 1) has length √2, so it is no rotation; and rotation 4, outside
        // Surface.ROTATION_0..ROTATION_270 (0..3).
        Runnable[] refused = {
            () -> AppHelpers.computeEpochOffset(1, 0, 2_000_000_000L, 1000),
            () -> AppHelpers.getOrientationMatrices(new float[] {1, 0, 0, 0, 1, 1, 0, 0, 1}, 0),
            () -> AppHelpers.getDeviceOrientationAngles(0, 9.81, 0, 4)};
        // Each case must throw IllegalArgumentException. If one returns instead, the
        // AssertionError it raises is not caught by that handler and fails the test.
        for (Runnable bad : refused) {
            try {
                bad.run();
                throw new AssertionError("accepted bad orientation input");
            } catch (IllegalArgumentException expected) {
            }
        }
    }
}
