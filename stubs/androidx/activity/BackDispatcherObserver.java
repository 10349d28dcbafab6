// Stand-in for AndroidX ComponentActivity's lifecycle observer that hands the back
// dispatcher the activity once it is created.
package androidx.activity;

public final class BackDispatcherObserver {
    public final OnBackPressedDispatcher a;
    public final ComponentActivity b;

    public BackDispatcherObserver(OnBackPressedDispatcher dispatcher, ComponentActivity activity) {
        this.a = dispatcher;
        this.b = activity;
    }
}
