// Stand-in for Cordova's NativeToJsMessageQueue.JsMessage (renamed): a script, or a plugin result
// for a page callback.
package messages;

public class QueuedMessage {
    /** The script, or the callback id when there is a result. */
    public final String payload;
    public final MessageResult result;

    public QueuedMessage(String payload, MessageResult result) {
        this.payload = payload;
        this.result = result;
    }

    public void encodeTo(StringBuilder sb) {
        if (result == null) {
            sb.append(payload);
            return;
        }
        sb.append("cordova.callbackFromNative('").append(payload).append("',true,").append(result.status)
                .append(",[").append(result.encodedMessage()).append("],false);");
    }
}
