// Stands in for Capacitor's CapacitorHttp plugin: i holds the active requests.
package com.getcapacitor.plugin;

import java.util.concurrent.ConcurrentHashMap;

public class CapacitorHttp extends app.plugin.task.Plugin {
    public final ConcurrentHashMap i = new ConcurrentHashMap();
}
