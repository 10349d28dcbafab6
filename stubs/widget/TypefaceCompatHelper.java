// Stands in for AppCompat's API 28 typeface helper.
package widget;

import android.graphics.Typeface;

public final class TypefaceCompatHelper {
    public static Typeface create(Typeface family, int weight, boolean italic) {
        return Typeface.create(family, weight, italic);
    }
}
