// Stands in for Capacitor's HttpRequestHandler; the HTTP plugin is not part of this app.
package com.getcapacitor.plugin.util;

import app.plugin.task.JsResult;
import app.plugin.task.PluginCall;

import com.getcapacitor.Bridge;

public final class HttpRequestHandler {
    public static JsResult t(PluginCall call, String method, Bridge bridge) {
        throw new UnsupportedOperationException();
    }
}
