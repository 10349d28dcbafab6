// Stand-in for AndroidX ComponentActivity's lifecycle observer (renamed) that hands the back
// dispatcher the activity once it is created.
package androidx.activity;

public final class f_2 {
    public final c0_2 a;
    public final r_2 b;

    public f_2(c0_2 dispatcher, r_2 activity) {
        this.a = dispatcher;
        this.b = activity;
    }
}
