// Stands in for the Capacitor Browser plugin's activity; v is its session.
package com.capacitorjs.plugins.browser;

import android.app.Activity;

import browser.BrowserSession;

public class BrowserControllerActivity extends Activity {
    public BrowserSession v;
}
