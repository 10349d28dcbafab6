// Stands in for the absent library's queued action entry (action and its arguments) used by app/notify's ActionQueue.
package app.action;

public final class ActionEntry {
    public final Action action;
    public final Object[] args;

    public ActionEntry(Action action, Object[] args) {
        this.action = action;
        this.args = args;
    }
}
