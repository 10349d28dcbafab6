package cn.velvevo.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import app.bridge.CodecUtils;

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
        page.activity.bridge.k.loadUrl("https://elsewhere.example/");
        assertEquals("INVALID_ORIGIN", call("getDevice", null).getString("code"));
    }

    /** The state of the sign-in page the app opened; the browser does not follow it. */
    private String openedState() {
        return shadowOf(page.activity).getNextStartedActivity().getData().getQueryParameter("state");
    }

    private void redirect(String query) {
        page.controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("com.example.calendar:/oauth2redirect?" + query)));
    }

    @Test
    public void redirectMustMatchItsLoginAndARefusedOrDeclinedLoginEnds() throws Exception {
        call("beginLogin", null);
        String state = openedState();
        redirect("state=forged&code=c1");
        redirect("state=" + state + "&code=c1&iss=https%3A%2F%2Felsewhere.example");
        assertFalse(call("getPendingLogin", null).getBoolean("ready"));

        // The page listens only after the redirect came: the event waits for it.
        redirect("state=" + state + "&code=unknown");
        assertTrue(call("getPendingLogin", null).getBoolean("ready"));
        String listener = page.post("CalendarAccount", "addListener", new JSONObject().put("eventName", "oauthCallback"));
        assertTrue(page.await(listener, 20_000).getJSONObject("data").getBoolean("ready"));
        // The service refuses the code: the login is over.
        assertEquals("INVALID_GRANT", call("completeLogin", null).getString("code"));
        assertFalse(call("getPendingLogin", null).getBoolean("pending"));

        call("beginLogin", null);
        redirect("state=" + openedState() + "&error=access_denied");
        assertEquals("LOGIN_CANCELLED", call("completeLogin", null).getString("code"));
        assertEquals("LOGIN_EXPIRED", call("completeLogin", null).getString("code"));
    }

    @Test
    public void proofsRequestsAndLicencesAreCheckedBeforeUseAndLogoutEndsTheSession() throws Exception {
        String url = "https://api.calendar.example/v1/profile";
        assertEquals("INVALID_URL", call("signProof", new JSONObject().put("url", "https://api.calendar.example:443/v1/profile")).getString("code"));
        assertEquals("INVALID_TOKEN", call("signProof", new JSONObject().put("url", url).put("accessToken", "guessed")).getString("code"));
        assertEquals("INVALID_METHOD", call("request", new JSONObject().put("path", "/v1/notes").put("method", "TRACE")).getString("code"));
        JSONObject padded = new JSONObject().put("algorithm", "RSA-SHA256").put("payload", "e30=").put("signature", "AAAA");
        assertEquals("INVALID_LICENSE", call("storeLicense", new JSONObject().put("license", padded)).getString("code"));

        call("beginLogin", null);
        AccountBrowser.follow(page);
        assertTrue(call("completeLogin", null).getBoolean("signedIn"));
        assertEquals("INVALID_REQUEST", call("request", new JSONObject().put("path", "/v1/notes").put("body", new JSONObject())).getString("code"));
        assertEquals(200, call("request", new JSONObject().put("path", "/v1/logout").put("method", "POST")).getInt("status"));
        assertEquals("LOGIN_REQUIRED", call("getAccessToken", null).getString("code"));
    }

    @Test
    public void derSignatureIntegersBecomeFixedWidthProofHalves() {
        byte[] half = new byte[32];
        byte[] topBitSet = new byte[35];
        topBitSet[0] = 0x02;
        topBitSet[1] = 33;
        topBitSet[3] = (byte) 0x80;
        int[] cursor = {0};
        CodecUtils.copyEcdsaInteger(topBitSet, cursor, half, 0);
        assertEquals(35, cursor[0]);
        assertEquals((byte) 0x80, half[0]);
        // A short integer is right-aligned in its 32 bytes.
        byte[] out = new byte[64];
        CodecUtils.copyEcdsaInteger(new byte[] {0x02, 0x01, 0x05}, new int[] {0}, out, 32);
        assertEquals(5, out[63]);
        assertEquals(0, out[62]);
        for (byte[] bad : new byte[][] {{0x02, 0x02, 0x00, 0x05}, {0x02, 0x01, (byte) 0x85}, {0x02, (byte) 0x81, 0x05, 0x05}}) {
            try {
                CodecUtils.copyEcdsaInteger(bad, new int[] {0}, new byte[32], 0);
                throw new AssertionError("accepted a non-DER integer");
            } catch (IllegalArgumentException expected) {
            }
        }
    }
}
