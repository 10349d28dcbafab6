package app.plugin.task;

import android.content.Intent;

import app.plugin.annotation.PluginAnnotation;
import core.LoginTask;

import java.util.Map;

/**
 * Stand-in for the bridge library's plugin base class (Capacitor's Plugin). The bridge sets
 * {@link #a}; the host calls the one-letter lifecycle hooks.
 */
public class Plugin {
    /** The bridge that loaded this plugin. */
    public LoginTask a;
    /** The call saved for an activity result or permission request. */
    public PluginCall c;
    /** Callback id of the last saved call. */
    public String g;

    /** Configuration changed. */
    public void d() {}

    /** Destroy. */
    public void e() {}

    /** New intent. */
    public void f(Intent intent) {}

    /** Pause. */
    public void g() {}

    /** Resume. */
    public void h() {}

    /** Start. */
    public void i() {}

    /** Stop. */
    public void j() {}

    /** Load. */
    public void k() {}
}
