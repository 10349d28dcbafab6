// Stand-in for Cordova's CordovaPlugin (renamed): a Cordova plugin with its lifecycle hooks.
package cordova;

public class PluginHandle {
    public void onPause(boolean multitasking) {}

    public void onDestroy() {}
}
