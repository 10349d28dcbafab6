/*
 * Pairs a value with an expiry timestamp; the two constructors differ only in the value's type and
 * the argument order.
 */
package app.bridge;

import results.ResultCallback;

import org.json.JSONObject;

public final class TimedResult {
    public final long expiry;
    public final Object value;

    public TimedResult(long expiry, ResultCallback value) {
        this.expiry = expiry;
        this.value = value;
    }

    public TimedResult(JSONObject value, long expiry) {
        this.value = value;
        this.expiry = expiry;
    }
}
