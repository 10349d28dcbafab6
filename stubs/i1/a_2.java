// Stands in for Capacitor's HttpRequestHandler (renamed); the HTTP plugin is not part of this app.
package i1;

import app.plugin.task.JsResult;
import app.plugin.task.PluginCall;

import core.LoginTask;

public final class a_2 {
    public static JsResult t(PluginCall call, String method, LoginTask bridge) {
        throw new UnsupportedOperationException();
    }
}
