// Stand-in for the bridge library's JSON array (Capacitor's JSArray).
package app.plugin.task;

import org.json.JSONArray;
import org.json.JSONException;

public class JSArray extends JSONArray {
    public JSArray() {}

    public JSArray(String json) throws JSONException {
        super(json);
    }
}
