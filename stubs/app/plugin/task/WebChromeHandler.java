// Stands in for Capacitor's BridgeWebChromeClient; a is the bridge.
package app.plugin.task;

import android.webkit.WebChromeClient;

import core.LoginTask;

public class WebChromeHandler extends WebChromeClient {
    public LoginTask a;
}
