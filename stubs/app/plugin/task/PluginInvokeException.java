package app.plugin.task;

/** Stand-in for the bridge library's exception for a method the plugin lacks. */
public class PluginInvokeException extends Exception {
    public PluginInvokeException(String message) {
        super(message);
    }
}
