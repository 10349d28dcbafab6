// Stands in for AndroidX TypefaceCompat (in a renamed package): a is the per-API implementation, none here.
package y;

import k1.TypefaceCompatImpl;

public final class TypefaceCompat {
    public static TypefaceCompatImpl a;
}
