// Stand-in for AndroidX ViewCompat's static state (renamed): its per-view map.
package viewcompat;

import java.util.WeakHashMap;

public final class ViewCompatState {
    public static WeakHashMap viewMap;
}
