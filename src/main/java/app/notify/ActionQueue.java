/*
 * Holds three lists of action entries under a tag. The static helpers wrap an action and its
 * arguments in an entry and append it to the deferred or pending list.
 */
package app.notify;

import java.util.ArrayList;

import app.action.Action;
import app.action.ActionEntry;

public final class ActionQueue {
    public final ArrayList<ActionEntry> ready = new ArrayList<>();
    public final ArrayList<ActionEntry> pending = new ArrayList<>();
    public final ArrayList<ActionEntry> deferred = new ArrayList<>();
    public final String tag;

    public ActionQueue(final String tag, final String modalType, final String modal) {
        this.tag = tag;
    }

    /**
     * Entries are appended in call order, and duplicates are kept.
     */
    public static void addDeferred(ActionQueue queue, Action action, Object[] args) {
        queue.deferred.add(new ActionEntry(action, args));
    }

    public static void addPending(ActionQueue queue, Action action, Object[] args) {
        queue.pending.add(new ActionEntry(action, args));
    }
}
