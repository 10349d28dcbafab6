// Stand-in for the bridge library's plugin call (Capacitor's PluginCall): the options of one page
// call and the way back to the page. The one-letter names are the ones most callers use; the
// spelled-out ones are the library's own.
package app.plugin.task;

import com.getcapacitor.Logger;

import core.BridgeContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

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

    public String f(String key, String defaultValue) {
        Object value = e.opt(key);
        return value instanceof String ? (String) value : defaultValue;
    }

    public String getString(String key, String defaultValue) {
        return f(key, defaultValue);
    }

    public Boolean c(String key, Boolean defaultValue) {
        Object value = e.opt(key);
        return value instanceof Boolean ? (Boolean) value : defaultValue;
    }

    public Double d(String key, Double defaultValue) {
        Object value = e.opt(key);
        return value instanceof Number ? ((Number) value).doubleValue() : defaultValue;
    }

    public JsResult e(String key, JSONObject defaultValue) {
        Object value = e.opt(key);
        JSONObject object = value instanceof JSONObject ? (JSONObject) value : defaultValue;
        if (object == null || object instanceof JsResult) {
            return (JsResult) object;
        }
        try {
            return new JsResult(object.toString());
        } catch (JSONException notReached) {
            // A JSONObject's text always parses.
            return null;
        }
    }

    public JsResult getObject(String key, JsResult defaultValue) {
        return e(key, defaultValue);
    }

    /** The array option, or null when absent. */
    public JSArray b(String key) {
        Object value = e.opt(key);
        if (value instanceof JSONArray) {
            try {
                return new JSArray(value.toString());
            } catch (JSONException ignored) {
                // Not reached: the value came from JSON.
            }
        }
        return null;
    }

    /** Sends an error back to the page. */
    public void g(String message, String code, Exception exception) {
        if (exception != null) {
            Logger.error(message, exception);
        }
        JsResult error = new JsResult();
        error.f("message", message);
        error.f("code", code);
        a.a(this, null, error);
    }

    public void reject(String message, String code, Exception exception) {
        g(message, code, exception);
    }

    /** Sends success with no data back to the page. */
    public void h() {
        a.a(this, null, null);
    }

    public void resolve() {
        h();
    }

    /** Sends success with data back to the page. */
    public void i(JsResult data) {
        a.a(this, data, null);
    }

    public void resolve(JsResult data) {
        i(data);
    }
}
