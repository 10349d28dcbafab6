// Stand-in for the bridge library's Bridge.Builder: what the activity gathers for the bridge.
package core;

import com.getcapacitor.Bridge;

import android.os.Bundle;

import app.plugin.task.Plugin;

import cn.velvevo.calendar.MainActivity;

import java.util.ArrayList;
import java.util.List;

public class BridgeBuilder {
    /** Saved instance state. */
    public Bundle a;
    /** Plugin classes to load. */
    public final List<Class<? extends Plugin>> b = new ArrayList<>();
    /** Plugin instances to load. */
    public final List<Plugin> c = new ArrayList<>();
    /** The activity. */
    public final MainActivity d;
    /** Route processor. */
    public Object e;

    public BridgeBuilder(MainActivity activity) {
        this.d = activity;
    }
}
