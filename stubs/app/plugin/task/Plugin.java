// Stand-in for the bridge library's plugin base class (Capacitor's Plugin). The bridge sets a; the
// host calls the one-letter lifecycle hooks.
package app.plugin.task;

import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.activity.ComponentActivity;
import com.getcapacitor.Logger;

import annotation.PermissionAnnotation;
import annotation.PermissionCallback;
import app.plugin.annotation.PluginAnnotation;
import com.getcapacitor.Bridge;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Plugin {
    /** The bridge that loaded this plugin. */
    public Bridge a;
    /** The call saved for an activity result or permission request. */
    public PluginCall c;
    /** Callback id of the last saved call. */
    public String g;
    /** Listener calls by event name. */
    private final Map<String, List<PluginCall>> listeners = new HashMap<>();
    /** Events sent with retain while nobody listened, by event name. */
    private final Map<String, List<JsResult>> retained = new HashMap<>();

    /** Configuration changed. */
    public void d() {}

    /** Destroy. */
    public void e() {}

    /** New intent. */
    public void f(Intent intent) {}

    /** Pause. */
    public void g() {}

    /** Resume. */
    public void h() {}

    /** Start. */
    public void i() {}

    /** Stop. */
    public void j() {}

    /** Load. */
    public void k() {}

    /** The page listens for an event; the call is kept and answered with each event. */
    @PluginMethod
    public void addListener(PluginCall call) {
        String eventName = call.f("eventName", null);
        call.keepAlive = true;
        List<JsResult> waiting;
        synchronized (this) {
            listeners.computeIfAbsent(eventName, name -> new ArrayList<>()).add(call);
            waiting = retained.remove(eventName);
        }
        if (waiting != null) {
            for (JsResult data : waiting) {
                call.i(data);
            }
        }
    }

    /** Sends an event to its listeners; with retain and no listener it waits for the first one. */
    public void l(String eventName, JsResult data, boolean retain) {
        List<PluginCall> calls;
        synchronized (this) {
            List<PluginCall> current = listeners.get(eventName);
            if (current == null || current.isEmpty()) {
                if (retain) {
                    retained.computeIfAbsent(eventName, name -> new ArrayList<>()).add(data);
                }
                return;
            }
            calls = new ArrayList<>(current);
        }
        for (PluginCall call : calls) {
            call.i(data);
        }
    }

    public void notifyListeners(String eventName, JsResult data, boolean retain) {
        l(eventName, data, retain);
    }

    /** The state of each permission alias of the plugin's annotation. */
    public Map<String, PermissionState> c() {
        Map<String, PermissionState> states = new LinkedHashMap<>();
        for (PermissionAnnotation permission : getClass().getAnnotation(PluginAnnotation.class).permissions()) {
            PermissionState state = PermissionState.GRANTED;
            for (String name : permission.strings()) {
                if (a.b.checkSelfPermission(name) != PackageManager.PERMISSION_GRANTED) {
                    state = a.b.shouldShowRequestPermissionRationale(name) ? PermissionState.PROMPT_WITH_RATIONALE : PermissionState.PROMPT;
                }
            }
            states.put(permission.alias(), state);
        }
        return states;
    }

    public Map<String, PermissionState> getPermissionStates() {
        return c();
    }

    /**
     * Asks the user for the Android permissions of the aliases; once answered, the
     * {@code @PermissionCallback} method of that name gets the call.
     */
    public void m(String[] aliases, PluginCall call, String callbackName) {
        Method callback = callbackMethod(PermissionCallback.class, callbackName, call);
        if (callback == null) {
            return;
        }
        List<String> names = new ArrayList<>();
        for (PermissionAnnotation permission : getClass().getAnnotation(PluginAnnotation.class).permissions()) {
            if (Arrays.asList(aliases).contains(permission.alias())) {
                names.addAll(Arrays.asList(permission.strings()));
            }
        }
        a.w.put(call.c, call);
        ((ComponentActivity) a.b).launchPermissionRequest(names.toArray(new String[0]), result -> {
            a.w.remove(call.c);
            runCallback(callback, call);
        });
    }

    public void requestPermissionForAliases(String[] aliases, PluginCall call, String callbackName) {
        m(aliases, call, callbackName);
    }

    /** Starts an activity; its result goes to the {@code @ActivityCallback} method of that name. */
    public void startActivityForResult(PluginCall call, Intent intent, String callbackName) {
        Method callback = callbackMethod(com.getcapacitor.annotation.ActivityCallback.class, callbackName, call);
        if (callback == null) {
            return;
        }
        a.y = call;
        g = call.c;
        a.w.put(call.c, call);
        ((ComponentActivity) a.b).launchForResult(intent, result -> {
            PluginCall saved = a.w.remove(call.c);
            if (saved == null) {
                saved = a.y;
            }
            a.y = null;
            g = null;
            runCallback(callback, saved, result);
        });
    }

    private Method callbackMethod(Class<? extends Annotation> marker, String name, PluginCall call) {
        for (Method method : getClass().getDeclaredMethods()) {
            if (method.getName().equals(name) && method.isAnnotationPresent(marker)) {
                method.setAccessible(true);
                return method;
            }
        }
        call.g("No callback method " + name + " found for plugin " + getClass().getName(), null, null);
        return null;
    }

    private void runCallback(Method callback, Object... arguments) {
        try {
            callback.invoke(this, arguments);
        } catch (ReflectiveOperationException error) {
            Logger.error("Error in plugin callback " + callback.getName(), error);
        }
    }
}
