package core;

/** Stand-in for the bridge library's message handler: the page's way in and out. */
public class BridgeContext {
    public final LoginTask bridge;

    public BridgeContext(LoginTask bridge) {
        this.bridge = bridge;
    }
}
