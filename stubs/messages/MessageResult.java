// Stand-in for Cordova's PluginResult (renamed): a status and its message, as the page reads it.
package messages;

import org.json.JSONObject;

public class MessageResult {
    /** OK. */
    public final int status = 1;
    /** 1 string, 2 JSON, ... */
    public final int messageType;
    public final String stringMessage;
    private final String encoded;

    public MessageResult(JSONObject message) {
        this.messageType = 2;
        this.stringMessage = null;
        this.encoded = message.toString();
    }

    public String encodedMessage() {
        return encoded;
    }
}
