// Stand-in for the bridge library's Logger: debug and error lines under the bridge's tag.
package com.getcapacitor;

import android.util.Log;

public final class Logger {
    private static final String TAG = "Capacitor";

    /** Debug line. */
    public static void debug(String message) {
        Log.d(TAG, message);
    }

    /** Error line. */
    public static void error(String message) {
        Log.e(TAG, message);
    }

    /** Error line with its cause. */
    public static void error(String message, Throwable cause) {
        Log.e(TAG, message, cause);
    }
}
