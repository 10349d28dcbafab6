// Stand-in for three small library classes merged into one (renamed): AndroidX's
// SoftwareKeyboardControllerCompat (a view), the bridge library's PluginManager (the plugin classes
// listed in assets/capacitor.plugins.json) and Cordova's CallbackMap (callbacks by request code).
package support;

import android.content.res.AssetManager;
import android.view.View;

import app.plugin.task.Plugin;
import app.plugin.task.TaskException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class ConfigHolder {
    /** Keyboard controller: the view. */
    public View a;
    /** Plugin list: the app's assets. */
    public AssetManager b;
    /** Callback map: the callbacks by request code. */
    public Object c;

    public ConfigHolder(View view) {
        this.a = view;
    }

    public ConfigHolder(int role, AssetManager assets) {
        this.b = assets;
    }

    public ConfigHolder(int role, boolean unused) {
    }

    /** The plugin classes listed in capacitor.plugins.json; none when the file is absent. */
    public List<Class<? extends Plugin>> A() throws TaskException {
        List<Class<? extends Plugin>> plugins = new ArrayList<>();
        String json;
        try (InputStream in = b.open("capacitor.plugins.json")) {
            json = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (FileNotFoundException absent) {
            return plugins;
        } catch (IOException error) {
            throw new TaskException("Could not load capacitor.plugins.json: " + error);
        }
        try {
            JSONArray entries = new JSONArray(json);
            for (int i = 0; i < entries.length(); i++) {
                plugins.add(Class.forName(entries.getJSONObject(i).getString("classpath")).asSubclass(Plugin.class));
            }
        } catch (JSONException | ClassNotFoundException | ClassCastException error) {
            throw new TaskException("Could not parse capacitor.plugins.json: " + error);
        }
        return plugins;
    }
}
