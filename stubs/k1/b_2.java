// Stands in for two renamed AndroidX pieces under one name: the trace helper (static e) and TypefaceCompat's per-API implementation (h, i).
package k1;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Trace;

import app.font.FontInfo;

import java.util.List;

public abstract class b_2 {
    public static void e(String sectionName) {
        Trace.beginSection(sectionName);
    }

    public abstract Typeface h(Context context, FontInfo[] fonts, int style);

    public abstract Typeface i(Context context, List<FontInfo[]> fonts, int style);
}
