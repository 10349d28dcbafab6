package cn.velvevo.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import server.AccountServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowRecordingWebView.class})
public class CalendarAccountTest {
    private final AccountBrowser browser = new AccountBrowser();
    private Page page;

    @Before
    public void start() throws Exception {
        browser.before();
        page = new Page();
    }

    @After
    public void stop() {
        browser.after();
    }

    private JSONObject call(String method, JSONObject options) throws Exception {
        JSONObject answer = page.await(page.post("CalendarAccount", method, options), 20_000);
        return answer.getBoolean("success") ? answer.getJSONObject("data") : answer.getJSONObject("error");
    }

    @Test
    public void signsInThroughTheBrowserAndCallsTheService() throws Exception {
        JSONObject device = call("getDevice", null);
        assertEquals("P-256", device.getJSONObject("jwk").getString("crv"));
        String listener = page.post("CalendarAccount", "addListener", new JSONObject().put("eventName", "oauthCallback"));

        JSONObject started = call("beginLogin", null);
        assertTrue(started.getBoolean("started"));
        String redirect = AccountBrowser.follow(page);
        assertTrue(redirect, redirect.startsWith("com.example.calendar:/oauth2redirect?state="));
        assertTrue(page.await(listener, 20_000).getJSONObject("data").getBoolean("ready"));
        assertTrue(call("getPendingLogin", null).getBoolean("ready"));

        browser.server.tokenLifetime = 20;
        assertTrue(call("completeLogin", null).getBoolean("signedIn"));
        browser.server.tokenLifetime = 3600;
        call("getAccessToken", null);
        long expiresAt = call("getAccessToken", null).getLong("expiresAt");
        assertEquals(Integer.valueOf(1), browser.server.grants.get("refresh_token"));
        assertTrue(expiresAt > System.currentTimeMillis() + 3_000_000);

        String url = "https://api.calendar.example/v1/profile";
        String proof = call("signProof", new JSONObject().put("url", url).put("method", "PUT")).getString("proof");
        assertEquals(device.getString("jkt"), AccountServer.verifyProof(proof, "PUT", url, null));

        JSONObject answer = call("request", new JSONObject().put("path", "/v1/notes").put("method", "POST")
                .put("body", new JSONObject().put("text", "hello")));
        assertEquals(200, answer.getInt("status"));
        assertEquals("hello", answer.getJSONObject("data").getJSONObject("body").getString("text"));

        call("clearSession", null);
        assertEquals("LOGIN_REQUIRED", call("getAccessToken", null).getString("code"));
        assertTrue(call("openAdmin", null).getBoolean("opened"));
        assertEquals("https://api.service.example/admin", shadowOf(page.activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void refusesEveryLicenceWithoutTheTrustedKey() throws Exception {
        JSONObject envelope = new JSONObject().put("algorithm", "RSA-SHA256").put("payload", "e30").put("signature", "AAAA");
        assertEquals("LICENSE_PIN_UNAVAILABLE", call("storeLicense", new JSONObject().put("license", envelope)).getString("code"));
        JSONObject entitlements = call("getEntitlements", null);
        assertFalse(entitlements.getBoolean("valid"));
        assertEquals(0, entitlements.getJSONArray("features").length());
    }

    @Test
    public void refusesBadPathsAndOtherOrigins() throws Exception {
        assertEquals("INVALID_URL", call("request", new JSONObject().put("path", "/v1/../admin")).getString("code"));
        assertEquals("INVALID_URL", call("request", new JSONObject().put("path", "/v1/almanac-supplement?date=2023-02-29")).getString("code"));
        page.activity.loginTask.k.loadUrl("https://elsewhere.example/");
        assertEquals("INVALID_ORIGIN", call("getDevice", null).getString("code"));
    }
}
