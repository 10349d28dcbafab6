/*
 * Tests the ChartProtection plugin's setProtected call. A non-boolean argument is refused. Once
 * enabled, FLAG_SECURE is set only while the activity is paused and cleared on resume, and the
 * enabled state survives recreation. Turning protection off removes the flag at once and keeps it
 * off through later pauses.
 */
package cn.velvevo.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.bridge.ScreenProtection;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowRecordingWebView.class})
public class ChartProtectionTest {
    @Test
    public void setProtectedMasksTheWindowWhileNotResumed() throws Exception {
        Page page = new Page();
        // The string "yes" is not a boolean, so the call is refused with INVALID_ARGUMENT.
        JSONObject refused = page.await(page.post("ChartProtection", "setProtected", new JSONObject().put("enabled", "yes")), 10_000);
        assertEquals("INVALID_ARGUMENT", refused.getJSONObject("error").getString("code"));

        JSONObject answer = page.await(page.post("ChartProtection", "setProtected", new JSONObject().put("enabled", true)), 10_000);
        JSONObject data = answer.getJSONObject("data");
        assertTrue(data.getBoolean("enabled"));
        // The reply reports no screenshot blocking, only masking in the app switcher.
        assertFalse(data.getBoolean("screenshotBlocked"));
        assertTrue(data.getBoolean("appSwitcherMasking"));
        // Resumed: the page stays visible to the user and to screenshots.
        assertFalse(ScreenProtection.isFlagSecure(page.activity.getWindow()));

        // Idling after the pause lets the lifecycle work run before the window flag is read.
        page.controller.pause();
        page.idle();
        assertTrue(ScreenProtection.isFlagSecure(page.activity.getWindow()));
        page.controller.resume();
        page.idle();
        assertFalse(ScreenProtection.isFlagSecure(page.activity.getWindow()));

        // The enabled protection outlives recreation of the activity.
        page.controller.recreate();
        // recreate() replaces the activity, so the state is read from controller.get();
        // page.activity still refers to the old instance.
        assertTrue(page.controller.get().protectionStateMachine.enabled);
    }

    @Test
    public void disablingDropsTheMaskAtOnceAndForLaterPauses() throws Exception {
        Page page = new Page();
        page.await(page.post("ChartProtection", "setProtected", new JSONObject().put("enabled", true)), 10_000);
        page.controller.pause();
        page.idle();
        assertTrue(ScreenProtection.isFlagSecure(page.activity.getWindow()));

        // Turned off while masked in the background: the mask goes now, not at the next resume.
        JSONObject off = page.await(page.post("ChartProtection", "setProtected", new JSONObject().put("enabled", false)), 10_000);
        assertFalse(off.getJSONObject("data").getBoolean("enabled"));
        assertFalse(ScreenProtection.isFlagSecure(page.activity.getWindow()));
        // Resuming and pausing again must not bring the flag back once protection is off.
        page.controller.resume().pause();
        page.idle();
        assertFalse(ScreenProtection.isFlagSecure(page.activity.getWindow()));
    }
}
