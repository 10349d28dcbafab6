// Stand-in for the bridge library's Logger (renamed): debug and error lines under the bridge's tag.
package androidx.emoji2.text;

import android.util.Log;

public final class d {
    private static final String TAG = "Capacitor";

    /** Debug line. */
    public static void c(String message) {
        Log.d(TAG, message);
    }

    /** Error line. */
    public static void d(String message) {
        Log.e(TAG, message);
    }

    /** Error line with its cause. */
    public static void e(String message, Throwable cause) {
        Log.e(TAG, message, cause);
    }
}
