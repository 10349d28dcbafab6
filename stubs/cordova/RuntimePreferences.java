// Stand-in for Cordova's CordovaPreferences (renamed): the <preference> values of config.xml.
package cordova;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class RuntimePreferences {
    public final Map<String, String> values = new HashMap<>();

    public void set(String name, String value) {
        values.put(name.toLowerCase(Locale.ENGLISH), value);
    }

    /** getBoolean. */
    public boolean a(String name, boolean defaultValue) {
        String value = values.get(name.toLowerCase(Locale.ENGLISH));
        return value == null ? defaultValue : Boolean.parseBoolean(value);
    }
}
