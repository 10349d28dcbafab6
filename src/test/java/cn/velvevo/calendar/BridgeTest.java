package cn.velvevo.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowRecordingWebView.class})
public class BridgeTest {
    @Test
    public void startsWithTheNinePluginsAndAnswersPageCalls() throws Exception {
        Page page = new Page();
        assertEquals(List.of("ChartProtection", "ObservationExport", "CalendarReminders", "CalendarAppearance",
                "CalendarAccount", "CalendarWidgets", "CalendarUpdater", "NotebookBrowser", "StarFinderSensors"),
                List.copyOf(page.activity.bridge.v.keySet()));

        JSONObject result = page.await(page.post("ChartProtection", "setProtected", new JSONObject().put("enabled", true)), 10_000);
        assertTrue(result.getBoolean("success"));
        assertTrue(result.getJSONObject("data").getBoolean("enabled"));

        JSONObject error = page.await(page.post("ChartProtection", "setUnprotected", null), 10_000);
        assertFalse(error.getBoolean("success"));
        assertEquals("UNIMPLEMENTED", error.getJSONObject("error").getString("code"));
    }
}
