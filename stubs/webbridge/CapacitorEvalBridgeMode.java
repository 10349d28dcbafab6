// Stand-in for the bridge library's Cordova bridge mode (CapacitorEvalBridgeMode): sends
// queued native-to-page messages by evaluating them in the web view.
package webbridge;

import android.webkit.WebView;

public class CapacitorEvalBridgeMode {
    public final WebView webView;
    /** The Cordova interface. */
    public final CordovaBridge b;

    public CapacitorEvalBridgeMode(WebView webView, CordovaBridge cordova) {
        this.webView = webView;
        this.b = cordova;
    }
}
