// Stands in for Capacitor's BridgeWebChromeClient; a is the bridge.
package app.plugin.task;

import android.webkit.WebChromeClient;

import com.getcapacitor.Bridge;

public class WebChromeHandler extends WebChromeClient {
    public Bridge a;
}
