// Stand-in for the bridge library's plugin handle: one loaded plugin and its methods.
package core;

import app.plugin.annotation.PluginAnnotation;
import app.plugin.task.Plugin;
import app.plugin.task.PluginCall;
import app.plugin.task.PluginInvokeException;
import app.plugin.task.PluginMethod;
import app.plugin.task.PluginRequestException;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class PluginInvoker {
    /** The plugin's annotation. */
    public final PluginAnnotation f;
    /** The plugin. */
    public final Plugin g;

    public PluginInvoker(Plugin plugin, PluginAnnotation annotation) {
        this.g = plugin;
        this.f = annotation;
    }

    /** Calls the plugin's {@code @PluginMethod} of that name; an unknown name is rejected to the page. */
    public void invoke(String methodName, PluginCall call) throws PluginInvokeException, PluginRequestException {
        // Scans declared methods up the hierarchy on every call, so non-public ones count too;
        // Capacitor indexes public methods once at load.
        for (Class<?> type = g.getClass(); type != null; type = type.getSuperclass()) {
            for (Method method : type.getDeclaredMethods()) {
                if (method.getName().equals(methodName) && method.isAnnotationPresent(PluginMethod.class)
                        && method.getParameterCount() == 1 && method.getParameterTypes()[0] == PluginCall.class) {
                    try {
                        method.setAccessible(true);
                        method.invoke(g, call);
                        return;
                    } catch (InvocationTargetException | IllegalAccessException error) {
                        throw new PluginRequestException("Unable to invoke method " + methodName + " on plugin " + g.getClass().getName(), error);
                    }
                }
            }
        }
        String message = "No method " + methodName + " found for plugin " + g.getClass().getName();
        // Rejects the page call before throwing; Capacitor's handle only throws.
        call.g(message, "UNIMPLEMENTED", null);
        throw new PluginInvokeException(message);
    }
}
