// Stand-in for Cordova's PluginManager: the Cordova plugins of config.xml, made on first use.
package cordova;

import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import webbridge.CordovaBridge;

public class PluginManager {
    /** Plugins made so far, by service name. */
    public final Map<String, PluginHandle> a = new LinkedHashMap<>();
    /** Initializing. */
    public boolean e;
    private final Map<String, String[]> entries = new LinkedHashMap<>();

    public PluginManager(CordovaBridge webView, CordovaBridge cordova, ArrayList<String[]> pluginEntries) {
        for (String[] entry : pluginEntries) {
            entries.put(entry[0], entry);
        }
    }

    /** The plugin of a service, made on first use; null when config.xml has no such feature. */
    public Object a(String service) {
        PluginHandle plugin = a.get(service);
        String[] entry = entries.get(service);
        if (plugin == null && entry != null) {
            try {
                plugin = (PluginHandle) Class.forName(entry[1]).getDeclaredConstructor().newInstance();
                a.put(service, plugin);
            } catch (ReflectiveOperationException | ClassCastException error) {
                Log.e("PluginManager", "Error adding plugin " + entry[1] + ".", error);
            }
        }
        return plugin;
    }

    /** Pause. */
    public void c() {
        synchronized (a) {
            for (PluginHandle plugin : a.values()) {
                plugin.onPause(false);
            }
        }
    }

    /** Destroy. */
    public void b() {
        synchronized (a) {
            for (PluginHandle plugin : a.values()) {
                plugin.onDestroy();
            }
        }
    }

    /** Makes the plugins marked onload. */
    public void e() {
        for (String[] entry : entries.values()) {
            if (Boolean.parseBoolean(entry[2])) {
                a(entry[0]);
            }
        }
        e = false;
    }
}
