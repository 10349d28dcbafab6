/*
 * A checked exception that carries only a message string.
 */
package app.plugin.task;

public final class TaskException extends Exception {

    public TaskException(final String message) {
        super(message);
    }

}
