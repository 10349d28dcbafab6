// Stand-in for the bridge library's message handler: the page's way in (postMessage) and out
// (window.Capacitor.fromNative).
package core;

import android.webkit.JavascriptInterface;

import androidx.emoji2.text.d;

import app.plugin.task.JsResult;
import app.plugin.task.PluginCall;
import app.plugin.task.PluginTask;

import org.json.JSONException;
import org.json.JSONObject;

public class BridgeContext {
    public final LoginTask bridge;

    public BridgeContext(LoginTask bridge) {
        this.bridge = bridge;
    }

    /** A page call {@code {callbackId, pluginId, methodName, options}}; runs on the plugin thread. */
    @JavascriptInterface
    public void postMessage(String json) {
        try {
            JsResult message = new JsResult(json);
            String pluginId = message.getString("pluginId");
            String methodName = message.getString("methodName");
            JSONObject options = message.optJSONObject("options");
            PluginCall call = new PluginCall(this, pluginId, message.getString("callbackId"), methodName,
                    options == null ? new JsResult() : new JsResult(options.toString()));
            PluginInvoker plugin = bridge.v.get(pluginId);
            if (plugin == null) {
                d.d("unable to find plugin : " + pluginId);
                call.g("unable to find plugin : " + pluginId, null, null);
                return;
            }
            bridge.execute(new PluginTask(bridge, plugin, methodName, call, 0));
        } catch (JSONException error) {
            d.e("Post message error:", error);
        }
    }

    /** Sends a call's data, or its error, back to the page on the main thread. */
    public void a(PluginCall call, JSONObject data, JSONObject error) {
        if ("-1".equals(call.c)) {
            // A call restored after the activity was recreated has no page callback.
            return;
        }
        JsResult message = new JsResult();
        message.g("save", call.keepAlive);
        message.f("callbackId", call.c);
        message.f("pluginId", call.b);
        message.f("methodName", call.d_2);
        message.g("success", error == null);
        message.e(error == null ? "data" : "error", error == null ? data : error);
        String script = "window.Capacitor.fromNative(" + message + ")";
        bridge.a(() -> bridge.k.evaluateJavascript(script, null));
    }
}
