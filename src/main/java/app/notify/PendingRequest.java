/*
 * Records a named request with its success and error callbacks and its owning action queue. The
 * keys, closed and data fields stay mutable and start as null, false and null until they are set.
 */
package app.notify;

import java.util.HashSet;

import app.callback.Callback;

public final class PendingRequest {

    public final String name;
    public final ActionQueue owner;
    public final Callback successCallback;
    public final Callback errorCallback;
    public HashSet keys;
    public boolean closed;
    public byte[] data;

    public PendingRequest(
        final String name,
        final Callback successCallback,
        final Callback errorCallback,
        final ActionQueue owner
    ) {
        this.name = name;
        this.owner = owner;
        this.successCallback = successCallback;
        this.errorCallback = errorCallback;
    }
}
