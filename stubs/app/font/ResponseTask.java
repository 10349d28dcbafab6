// Stands in for AndroidX FontProvider's fetch: no font provider is reachable here.
package app.font;

import android.content.Context;
import android.content.pm.PackageManager;

import a1.c_2;

import java.util.List;

public final class ResponseTask {
    public static c_2 fetchFonts(Context context, List<FontEntry> requests) throws PackageManager.NameNotFoundException {
        throw new UnsupportedOperationException();
    }
}
