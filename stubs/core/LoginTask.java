package core;

import android.app.Activity;
import android.os.HandlerThread;
import android.webkit.WebView;

import app.plugin.task.PluginCall;

import cordova.PluginManager;
import cordova.RuntimePreferences;

import webbridge.CordovaBridge;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the bridge library's Bridge (Capacitor's Bridge): loads the plugins by their
 * annotation names and runs page calls on its handler thread. Field names are the ones the host
 * reads.
 */
public class LoginTask {
    /** The activity. */
    public final Activity b;
    /** The page's web view. */
    public final WebView k;
    /** Cordova interface. */
    public final CordovaBridge l;
    /** Cordova web view. */
    public CordovaBridge m;
    public final RuntimePreferences n;
    /** App state listeners. */
    public final App p = new App();
    /** The page's message handler. */
    public BridgeContext q;
    /** Thread the plugin methods run on. */
    public final HandlerThread r = new HandlerThread("CapacitorPlugins");
    /** Plugins by name. */
    public final Map<String, PluginInvoker> v = new LinkedHashMap<>();
    /** Calls kept alive, by callback id. */
    public final Map<String, PluginCall> w = new HashMap<>();
    /** Call restored for an activity result. */
    public PluginCall y;
    public Object A;
    /** The app's own page origin. */
    public String appUrl = "https://localhost";
    public final Config config = new Config();

    /** Server settings; serverUrl is set only when the page is served from elsewhere. */
    public static final class Config {
        public String serverUrl;
    }

    /** Stand-in for the App plugin's status listener. */
    public static final class App {
        public boolean active;

        public void b(boolean isActive) {
            active = isActive;
        }
    }

    public LoginTask(Activity activity, WebView webView, List plugins, Object instances, CordovaBridge cordovaInterface, PluginManager pluginManager, RuntimePreferences preferences) {
        this.b = activity;
        this.k = webView;
        this.l = cordovaInterface;
        this.n = preferences;
    }

    /** Plugin that owns a request code, or null. */
    public PluginInvoker c(int requestCode) {
        return null;
    }

    /** Runs on the main thread. */
    public void a(Runnable runnable) {
        new android.os.Handler(android.os.Looper.getMainLooper()).post(runnable);
    }
}
