// Stands in for Capacitor's core SystemBars plugin.
package com.getcapacitor.plugin;

import compat.WindowInsetsSnapshot;

public class SystemBars extends app.plugin.task.Plugin {
    /** When set (WebView 140+), the insets pass through to the page. */
    public boolean j;

    /** Receives the insets left after the web view's padding. */
    public void o(WindowInsetsSnapshot insets) {
    }

    /** setStyle; the plugin is not registered in this app. */
    public void q(String style, String bar) {
    }
}
