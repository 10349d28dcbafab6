// Stands in for the Capacitor Browser plugin's session: finished is an AtomicBoolean, listener the close listener.
package browser;

public class BrowserSession {
    public Object finished;
    public Object listener;
}
