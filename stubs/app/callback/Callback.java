// Stands in for the absent library callback type that app/notify's PendingRequest holds; nothing calls it.
package app.callback;

public interface Callback {
}
