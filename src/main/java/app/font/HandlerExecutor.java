/*
 * Adapts a Handler to Executor so each command is posted to the handler's thread.
 */
package app.font;

import android.os.Handler;

import java.util.Objects;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;

public final class HandlerExecutor implements Executor {

    public final Handler handler;

    public HandlerExecutor(Handler handler) {
        this.handler = handler;
    }

    @Override
    public void execute(Runnable command) {
        // A null command fails here before anything is posted.
        Objects.requireNonNull(command);
        // post returns false when the handler's looper is quitting, and this is reported as a
        // rejection.
        if (!handler.post(command)) {
            throw new RejectedExecutionException(handler + " is shutting down");
        }
    }
}
