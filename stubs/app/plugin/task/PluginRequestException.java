package app.plugin.task;

/** Stand-in for the bridge library's exception for a plugin that can't be loaded or called. */
public class PluginRequestException extends Exception {
    public PluginRequestException(String message, Throwable cause) {
        super(message, cause);
    }
}
