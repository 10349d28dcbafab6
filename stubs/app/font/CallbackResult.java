// Stands in for AndroidX RequestExecutor's reply runnable: hands the result to the consumer.
package app.font;

import androidx.core.util.Consumer;

public final class CallbackResult implements Runnable {
    public final Consumer consumer;
    public final Object result;

    public CallbackResult(Consumer consumer, Object result, int kind) {
        this.consumer = consumer;
        this.result = result;
    }

    @Override
    public void run() {
        consumer.accept(result);
    }
}
