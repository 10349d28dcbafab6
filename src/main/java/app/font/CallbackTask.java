/*
 * Runs one of two jobs chosen by kind: kind 0 calls a Callable and posts its result to a Handler
 * along with a Consumer, and kind 1 runs an HTTP request for a plugin call and reports the outcome
 * to that call. The three Object fields are read as different types in each branch, so they must
 * match the kind.
 */
package app.font;

import android.os.Handler;

import androidx.core.util.Consumer;

import com.getcapacitor.plugin.CapacitorHttp;

import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

import app.plugin.task.PluginCall;

public final class CallbackTask implements Runnable {

    public Object target;
    public Object payload;
    public Object value;
    public final int kind;

    @Override
    public final void run() {
        switch (kind) {
            // Here target must be a Handler, payload a Callable and value a Consumer; the no-arg
            // constructor leaves them null, so they must be assigned before run.
            case 0:
                Object result = null;
                // An exception from the Callable is swallowed, so the Consumer is posted null
                // instead of a result.
                try {
                    result = ((Callable) payload).call();
                } catch (Exception ignored) {
                }
                ((Handler) target).post(new CallbackResult((Consumer) value, result, 1));
                break;
            default:
                // CapacitorHttp
                PluginCall call = (PluginCall) payload;
                CapacitorHttp http = (CapacitorHttp) target;
                final ConcurrentHashMap requests = http.i;
                try {
                    call.i(com.getcapacitor.plugin.util.HttpRequestHandler.t(
                        call,
                        (String) value,
                        http.a
                    ));
                } catch (Exception e) {
                    // Failures are reported to the call with the message, the simple class name
                    // and the exception itself, rather than being thrown out of run.
                    call.g(e.getLocalizedMessage(), e.getClass().getSimpleName(), e);
                } finally {
                    // Runs whether the request succeeded or threw, so this task is always removed
                    // as a key from the plugin's map.
                    requests.remove(this);
                }
                break;
        }
    }

    public CallbackTask(CapacitorHttp http, PluginCall call, String urlString) {
        this.kind = 1;
        this.target = http;
        this.payload = call;
        this.value = urlString;
    }

    public CallbackTask() {
        this.kind = 0;
    }
}
