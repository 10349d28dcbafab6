// Stands in for AndroidX FontProvider's fetch: no font provider is reachable here.
package app.font;

import android.content.Context;
import android.content.pm.PackageManager;

import a1.FontFamilyResult;

import java.util.List;

public final class FontProvider {
    public static FontFamilyResult fetchFonts(Context context, List<FontEntry> requests) throws PackageManager.NameNotFoundException {
        throw new UnsupportedOperationException();
    }
}
