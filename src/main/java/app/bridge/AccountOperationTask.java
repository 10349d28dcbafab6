/*
 * Runs a JsonTask for an account call in two stages. The constructor taking (plugin, call,
 * boolean, JsonTask) builds a mode-0 task, which checks the request origin, optionally counts the
 * call as pending under oauth.lock, and hands a mode-1 copy to oauth.executor. The mode-1 copy
 * runs the operation and sends its result or error to the callback. When the call was counted, it
 * decrements the count in finally, so each increment made in mode 0 is undone once the work ends.
 */
package app.bridge;

public final class AccountOperationTask implements Runnable {
    public final int mode;
    public final CalendarAccountPlugin oauth;
    public final app.plugin.task.PluginCall callback;
    public final JsonTask operation;
    public final boolean tracksPending;

    /**
     * Argument order picks the stage: this overload sets mode 1, the worker stage that mode 0
     * schedules.
     */
    public AccountOperationTask(CalendarAccountPlugin oauth, app.plugin.task.PluginCall callback, JsonTask operation, boolean tracksPending) {
        mode = 1;
        this.oauth = oauth;
        this.callback = callback;
        this.operation = operation;
        this.tracksPending = tracksPending;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0: {
                // A rejected origin returns before the pending count changes, so no decrement is
                // owed for it.
                if (!CalendarAccountPlugin.isSameOriginRequest(oauth.a)) {
                    callback.g("Only the installed app may access accounts.", "INVALID_ORIGIN", null);
                    return;
                }
                if (tracksPending) {
                    synchronized (oauth.lock) {
                        oauth.pendingAuthorizations++;
                        // The count rises under the same lock that the status check in
                        // OAuthOperation mode 3 holds, so that check answers AUTHORIZATION_PENDING
                        // while this call is queued or running.
                        oauth.clearCachedAccount();
                    }
                }
                oauth.executor.execute(new AccountOperationTask(oauth, callback, operation, tracksPending));
                return;
            }
            default: {
                try {
                    callback.i(operation.run());
                } catch (AccountApiException error) {
                    // An AccountApiException keeps its own message and code; any other failure
                    // becomes the generic ACCOUNT_UNAVAILABLE reply.
                    callback.g(error.getMessage(), error.errorCode, null);
                } catch (Exception error) {
                    callback.g("Secure account operation failed. Please retry.",
                            "ACCOUNT_UNAVAILABLE", null);
                } finally {
                    if (tracksPending) {
                        oauth.decrementPending();
                    }
                }
            }
        }
    }

    public AccountOperationTask(CalendarAccountPlugin oauth, app.plugin.task.PluginCall callback, boolean tracksPending, JsonTask operation) {
        mode = 0;
        this.oauth = oauth;
        this.callback = callback;
        this.tracksPending = tracksPending;
        this.operation = operation;
    }
}
