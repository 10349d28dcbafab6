package app.plugin.task;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the bridge library's JSON object (Capacitor's JSObject): a JSONObject whose puts
 * throw nothing. The one-letter puts are the names most callers use.
 */
public class JsResult extends JSONObject {
    public JsResult() {}

    public JsResult(String json) throws JSONException {
        super(json);
    }
}
