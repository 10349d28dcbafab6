// Stand-in for the bridge library's CapacitorWebView: the page's web view, told its bridge.
package com.getcapacitor;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

import core.LoginTask;

public class CapacitorWebView extends WebView {
    public LoginTask bridge;

    public CapacitorWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setBridge(LoginTask bridge) {
        this.bridge = bridge;
    }
}
