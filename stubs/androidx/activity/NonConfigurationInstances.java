// Stand-in for AndroidX ComponentActivity.NonConfigurationInstances: what an activity
// keeps across a configuration change.
package androidx.activity;

public final class NonConfigurationInstances {
    /** The activity's own retained object. */
    public Object a;
}
