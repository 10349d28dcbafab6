package app.plugin.task;

import core.BridgeContext;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the bridge library's plugin call (Capacitor's PluginCall): the options of one page
 * call and the way back to the page. The one-letter names are the ones most callers use; the
 * spelled-out ones are the library's own.
 */
public class PluginCall {
    public final BridgeContext a;
    /** Plugin id. */
    public final String b;
    /** Callback id. */
    public final String c;
    /** Method name. */
    public final String d_2;
    /** Options. */
    public final JsResult e;
    public boolean keepAlive;

    public PluginCall(BridgeContext handler, String pluginId, String callbackId, String methodName, JsResult data) {
        this.a = handler;
        this.b = pluginId;
        this.c = callbackId;
        this.d_2 = methodName;
        this.e = data == null ? new JsResult() : data;
    }
}
