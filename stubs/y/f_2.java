// Stands in for AndroidX TypefaceCompat (renamed): a is the per-API implementation, none here.
package y;

import k1.b_2;

public final class f_2 {
    public static b_2 a;
}
