// Stand-in for apksig's ApkFormatException (com.android.apksig.apk) under the name the app uses.
package apk;

import com.android.apksig.apk.ApkFormatException;

public class ManifestFormatException extends ApkFormatException {
    public ManifestFormatException(String message, Throwable cause) {
        super(message, cause);
    }
}
