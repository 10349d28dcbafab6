// Stands in for AndroidX TypefaceCompat's per-API implementation (in a renamed package): h and i build a
// typeface from the fonts a provider returned.
package k1;

import android.content.Context;
import android.graphics.Typeface;

import app.font.FontInfo;

import java.util.List;

public abstract class TypefaceCompatImpl {
    public abstract Typeface h(Context context, FontInfo[] fonts, int style);

    public abstract Typeface i(Context context, List<FontInfo[]> fonts, int style);
}
