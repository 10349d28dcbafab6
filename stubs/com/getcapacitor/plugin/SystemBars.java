// Stands in for Capacitor's core SystemBars plugin.
package com.getcapacitor.plugin;

import compat.WindowInsetsSnapshot;

public class SystemBars extends app.plugin.task.Plugin {
    /** When set (WebView 140+), the insets pass through to the page. */
    public boolean j;

    /** Receives the insets left after the web view's padding. */
    public void o(WindowInsetsSnapshot insets) {
    }

    /** setStyle: dark bar content unless the style is DARK; bar "" means both bars. */
    public void q(String style, String bar) {
        j2.b_2 controller = new viewcompat.WindowInsetsControllerApi30(a.b.getWindow(), null, 1);
        if (bar.isEmpty() || "StatusBar".equals(bar)) {
            controller.l(!"DARK".equals(style));
        }
        if (bar.isEmpty() || "NavigationBar".equals(bar)) {
            controller.k(!"DARK".equals(style));
        }
    }
}
