// Stand-in for the bridge library's Cordova shims, merged into one class (renamed): the Cordova
// interface (MockCordovaInterfaceImpl) and the Cordova web view (MockCordovaWebViewImpl). Each role
// keeps its own things in the same fields.
package webbridge;

import android.os.Handler;
import android.os.Looper;
import android.content.Intent;
import android.util.Log;
import android.util.SparseArray;
import android.webkit.WebView;

import androidx.activity.DeferredTask;

import cordova.PluginManager;

import org.json.JSONException;

import support.ConfigHolder;

public class CordovaBridge {
    /** Plugin manager. */
    public PluginManager a;
    /** Interface: the activity was destroyed. Web view: paused at least once. */
    public boolean b;
    /** Interface: the activity. Web view: the application context. */
    public Object c;
    /** Interface: an activity result saved for a plugin. Web view: the preferences. */
    public Object d;
    /** Interface: permission callbacks by request code. Web view: the native-to-page queue. */
    public Object e;
    /** Interface: the service owed an activity result. Web view: the Cordova interface. */
    public Object f;
    /** Interface: the saved plugin state. Web view: the web view. */
    public Object g;

    /** An activity result for a Cordova plugin; false when none asked for it. */
    public boolean b(int requestCode, int resultCode, Intent data) {
        // No Cordova plugin starts activities in this app, so none waits for a result.
        Log.w("CordovaInterfaceImpl", "Got an activity result, but no plugin was registered to receive it.");
        return false;
    }

    /** A permission result for a Cordova plugin; false when none asked with that request code. */
    public boolean a(int requestCode) throws JSONException {
        SparseArray<?> callbacks = (SparseArray<?>) ((ConfigHolder) e).c;
        if (callbacks.get(requestCode) == null) {
            return false;
        }
        callbacks.remove(requestCode);
        return true;
    }

    /** Fires a document event (pause, resume) in the page. */
    public void d(String eventName) {
        String script = "window.Capacitor.triggerEvent('" + eventName + "', 'document');";
        new Handler(Looper.getMainLooper()).post(new DeferredTask((WebView) g, script, 2));
    }
}
