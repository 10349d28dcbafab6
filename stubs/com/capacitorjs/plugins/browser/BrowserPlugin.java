// Stands in for the Capacitor Browser plugin.
package com.capacitorjs.plugins.browser;

public class BrowserPlugin extends app.plugin.task.Plugin {
}
