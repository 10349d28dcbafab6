package cn.velvevo.calendar;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import core.BridgeContext;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/**
 * Plays the web page: MainActivity started under Robolectric, calls posted to the bridge's message
 * handler exactly as the page's {@code postMessage} does, and the messages the bridge sends back
 * ({@code window.Capacitor.fromNative(...)}) read from the web view. Needs
 * {@code @Config(shadows = ShadowRecordingWebView.class)}.
 */
public final class Page {
    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    public final BridgeContext handler;
    private int nextCallbackId;
    private int readScripts;
    private ShadowActivity.PermissionsRequest answered;

    public Page() {
        ShadowRecordingWebView.scripts.clear();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        handler = (BridgeContext) shadowOf(activity.bridge.k).getJavascriptInterface("androidBridge");
    }

    /** Posts one call as the page does; returns its callback id. */
    public String post(String pluginId, String methodName, JSONObject options) throws JSONException {
        String callbackId = String.valueOf(++nextCallbackId);
        handler.postMessage(new JSONObject().put("callbackId", callbackId).put("pluginId", pluginId)
                .put("methodName", methodName).put("options", options == null ? new JSONObject() : options).toString());
        return callbackId;
    }

    /** Lets main-thread work run and the clock move on by a little, as time passes for real. */
    public void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Scripts evaluated in the page since the last read. */
    public List<String> newScripts() {
        synchronized (ShadowRecordingWebView.scripts) {
            List<String> fresh = new ArrayList<>(ShadowRecordingWebView.scripts.subList(readScripts, ShadowRecordingWebView.scripts.size()));
            readScripts = ShadowRecordingWebView.scripts.size();
            return fresh;
        }
    }

    /** The message of a {@code fromNative} script, or null for another script. */
    public static JSONObject message(String script) throws JSONException {
        String prefix = "window.Capacitor.fromNative(";
        return script.startsWith(prefix) ? new JSONObject(script.substring(prefix.length(), script.length() - 1)) : null;
    }

    /** Idles until the bridge answers the call; the answer, or null after the timeout. */
    public JSONObject await(String callbackId, long timeoutMillis) throws JSONException {
        for (long end = System.currentTimeMillis() + timeoutMillis; System.currentTimeMillis() < end; idle()) {
            synchronized (ShadowRecordingWebView.scripts) {
                for (String script : ShadowRecordingWebView.scripts) {
                    JSONObject message = message(script);
                    if (message != null && callbackId.equals(message.optString("callbackId"))) {
                        return message;
                    }
                }
            }
        }
        return null;
    }

    /** The user answers the newest permission request, if not yet answered; true if there was one. */
    public boolean answerPermissions(boolean grant) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request == null || request == answered) {
            return false;
        }
        answered = request;
        int[] results = new int[request.requestedPermissions.length];
        if (grant) {
            shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        } else {
            java.util.Arrays.fill(results, android.content.pm.PackageManager.PERMISSION_DENIED);
        }
        // As the system answers: through dispatchActivityResult, which also ends the open request.
        android.content.Intent answer = new android.content.Intent()
                .putExtra(android.content.pm.PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                .putExtra(android.content.pm.PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode,
                android.app.Activity.RESULT_OK, answer);
        return true;
    }
}
