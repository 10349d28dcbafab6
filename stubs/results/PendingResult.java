// Stand-in for Cordova's CordovaInterfaceImpl.ActivityResultHolder (renamed): an activity result
// kept until its plugin is back.
package results;

public class PendingResult {
    /** Request code. */
    public int a;
    /** Result code. */
    public int b;
    /** Intent. */
    public Object c;
}
