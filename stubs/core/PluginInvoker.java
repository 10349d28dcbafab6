package core;

import app.plugin.annotation.PluginAnnotation;
import app.plugin.task.Plugin;
import app.plugin.task.PluginCall;

/** Stand-in for the bridge library's plugin handle: one loaded plugin and its methods. */
public class PluginInvoker {
    /** The plugin's annotation. */
    public final PluginAnnotation f;
    /** The plugin. */
    public final Plugin g;

    public PluginInvoker(Plugin plugin, PluginAnnotation annotation) {
        this.g = plugin;
        this.f = annotation;
    }

    public void invoke(String methodName, PluginCall call) throws app.plugin.task.PluginInvokeException, app.plugin.task.PluginRequestException {
    }
}
