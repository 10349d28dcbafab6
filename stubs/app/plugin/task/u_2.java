// Stand-in for the bridge library's JSON array (Capacitor's JSArray).
package app.plugin.task;

import org.json.JSONArray;
import org.json.JSONException;

public class u_2 extends JSONArray {
    public u_2() {}

    public u_2(String json) throws JSONException {
        super(json);
    }
}
