// Stand-in for AndroidX ComponentActivity.NonConfigurationInstances (renamed): what an activity
// keeps across a configuration change.
package androidx.activity;

public final class m_2 {
    /** The activity's own retained object. */
    public Object a;
}
