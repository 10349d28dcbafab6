// Stand-in for the bridge library's Bridge (Capacitor's Bridge): loads the plugins by their
// annotation names and runs page calls on its handler thread. Field names are the ones the host
// reads.
package com.getcapacitor;

import android.app.Activity;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.webkit.WebView;

import app.plugin.annotation.PluginAnnotation;
import app.plugin.task.Plugin;
import app.plugin.task.PluginCall;

import core.BridgeContext;
import core.PluginInvoker;

import cordova.PluginManager;
import cordova.RuntimePreferences;

import webbridge.CordovaBridge;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Bridge {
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
    private final Handler taskHandler;

    /** Server settings; serverUrl is set only when the page is served from elsewhere. */
    public static final class Config {
        public String serverUrl;
    }

    /** Stand-in for the App plugin, which would tell the page of the app's state; none is registered here. */
    public static final class App {
        public void b(boolean isActive) {
        }
    }

    public Bridge(Activity activity, WebView webView, List<Class<? extends Plugin>> plugins, List<Plugin> instances, CordovaBridge cordovaInterface, PluginManager pluginManager, RuntimePreferences preferences) {
        this.b = activity;
        this.k = webView;
        this.l = cordovaInterface;
        this.n = preferences;
        r.start();
        taskHandler = new Handler(r.getLooper());
        webView.getSettings().setJavaScriptEnabled(true);
        q = new BridgeContext(this);
        webView.addJavascriptInterface(q, "androidBridge");
        List<Plugin> all = new ArrayList<>(instances);
        for (Class<? extends Plugin> type : plugins) {
            try {
                all.add(type.getDeclaredConstructor().newInstance());
            } catch (ReflectiveOperationException error) {
                Logger.error("NativePlugin " + type.getName() + " failed to load", error);
            }
        }
        for (Plugin plugin : all) {
            PluginAnnotation annotation = plugin.getClass().getAnnotation(PluginAnnotation.class);
            if (annotation == null) {
                Logger.error("NativePlugin " + plugin.getClass().getName() + " has no @CapacitorPlugin annotation");
                continue;
            }
            plugin.a = this;
            v.put(annotation.name(), new PluginInvoker(plugin, annotation));
            plugin.k();
            Logger.debug("Registering plugin instance: " + annotation.name());
        }
        webView.loadUrl(appUrl);
    }

    /** Plugin that declares a request code as its own, or null. */
    public PluginInvoker c(int requestCode) {
        for (PluginInvoker plugin : v.values()) {
            for (int code : plugin.f.requestCodes()) {
                if (code == requestCode) {
                    return plugin;
                }
            }
        }
        return null;
    }

    /** Runs on the main thread. */
    public void a(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /** Runs on the plugin thread. */
    public void execute(Runnable runnable) {
        taskHandler.post(runnable);
    }
}
