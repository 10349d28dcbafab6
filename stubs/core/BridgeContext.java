// Stand-in for the bridge library's message handler: the page's way in (postMessage) and out
// (window.Capacitor.fromNative).
package core;

import com.getcapacitor.Bridge;

import android.webkit.JavascriptInterface;

import com.getcapacitor.Logger;

import app.plugin.task.JsResult;
import app.plugin.task.PluginCall;
import app.plugin.task.PluginTask;

import org.json.JSONException;
import org.json.JSONObject;

public class BridgeContext {
    public final Bridge bridge;

    public BridgeContext(Bridge bridge) {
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
                Logger.error("unable to find plugin : " + pluginId);
                call.g("unable to find plugin : " + pluginId, null, null);
                return;
            }
            bridge.execute(new PluginTask(bridge, plugin, methodName, call, 0));
        } catch (JSONException error) {
            Logger.error("Post message error:", error);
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
