// Stands in for AndroidX RequestExecutor's reply runnable: hands the result to the consumer.
package app.font;

public final class CallbackResult implements Runnable {
    public final LoginTask consumer;
    public final Object result;

    public CallbackResult(LoginTask consumer, Object result, int kind) {
        this.consumer = consumer;
        this.result = result;
    }

    @Override
    public void run() {
        consumer.accept(result);
    }
}
