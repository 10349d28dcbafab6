// Stand-in for AndroidX's WindowInsetsControllerCompat implementation base (in a renamed package): the light
// status-bar and navigation-bar appearance of a window.
package j2;

public abstract class WindowInsetsControllerImpl {
    /** Light status bars (dark icons) on or off. */
    public abstract void l(boolean light);

    /** Light navigation bars (dark icons) on or off. */
    public abstract void k(boolean light);
}
