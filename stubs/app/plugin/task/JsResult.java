// Stand-in for the bridge library's JSON object (Capacitor's JSObject): a JSONObject whose puts
// throw nothing. The one-letter puts are the names most callers use.
package app.plugin.task;

import org.json.JSONException;
import org.json.JSONObject;

public class JsResult extends JSONObject {
    public JsResult() {}

    public JsResult(String json) throws JSONException {
        super(json);
    }

    public JsResult e(String key, Object value) {
        try {
            super.put(key, value);
        } catch (JSONException ignored) {
            // Capacitor's JSObject drops a value JSON can't hold (NaN, infinity).
        }
        return this;
    }

    public JsResult b(String key, double value) {
        return e(key, value);
    }

    public JsResult c(String key, int value) {
        return e(key, value);
    }

    public JsResult d(String key, long value) {
        return e(key, value);
    }

    public JsResult f(String key, String value) {
        return e(key, value);
    }

    public JsResult g(String key, boolean value) {
        return e(key, value);
    }

    @Override
    public JsResult put(String key, boolean value) {
        return e(key, value);
    }

    public JsResult putString(String key, String value) {
        return e(key, value);
    }

    public JsResult putLong(String key, long value) {
        return e(key, value);
    }

    public JsResult putBoolean(String key, boolean value) {
        return e(key, value);
    }

    public JsResult putDouble(String key, double value) {
        return e(key, value);
    }

    public JsResult putNumber(String key, int value) {
        return e(key, value);
    }

    public JsResult putInt(String key, int value) {
        return e(key, value);
    }

    public JsResult putArray(String key, org.json.JSONArray value) {
        return e(key, value);
    }
}
