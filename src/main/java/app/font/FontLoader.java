/*
 * Loads typefaces from a font provider through a shared cache of 16 entries keyed by query and
 * style, and offers a background executor with at most one thread. loadFontSync checks the cache
 * first, then fetches font info, reduces the status codes to one result, builds a Typeface, and
 * caches it only on success. Every outcome is returned as a TypefaceResult holding either a
 * Typeface or an int code.
 */
package app.font;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Trace;
import android.util.LruCache;

import java.util.List;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public abstract class FontLoader {

    public static final ThreadPoolExecutor executor;
    public static final Object lock = new Object();
    public static final o.SimpleArrayMap fallbackCache = new o.SimpleArrayMap(0);
    public static final LruCache<String, Typeface> cache = new LruCache<>(16);

    /**
     * Joins each entry's identifier with the style value. For example, identifiers a and b with
     * font 2 give "a-2;b-2". An empty list gives "".
     */
    public static String buildCacheKey(List<FontEntry> query, int font) {
        StringBuilder sb = new StringBuilder();

        for (int i = 0; i < query.size(); i++) {
            sb.append(query.get(i).identifier)
                .append("-")
                .append(font);
            if (i < query.size() - 1) {
                sb.append(";");
            }
        }

        return sb.toString();
    }

    public static TypefaceResult loadFontSync(
        String cacheKey,
        Context context,
        List<FontEntry> query,
        int font
    ) {
        Trace.beginSection("getFontSync");
        try {
            Typeface cachedTypeface = cache.get(cacheKey);
            if (cachedTypeface != null) {
                return new TypefaceResult(cachedTypeface);
            }

            a1.FontFamilyResult request;
            try {
                request = FontProvider.fetchFonts(context, query);
            } catch (PackageManager.NameNotFoundException e) {
                // A provider package that cannot be found becomes code -1.
                return new TypefaceResult(-1);
            }

            List<FontInfo[]> request1 =  (List<FontInfo[]>) request.b;
            int request1_code = request.a;
            int shouldBuild;

            // Reduce the provider status and the per-font result codes to one result code
            if (request1_code == 0) {
                FontInfo[] fonts = request1.get(0);
                if (fonts != null && fonts.length != 0) {
                    shouldBuild = 0;
                    for (FontInfo font1 : fonts) {
                        int resultCode = font1.resultCode;
                        if (resultCode != 0) {
                            if (resultCode < 0) {
                                shouldBuild = -3;
                            } else {
                                shouldBuild = resultCode;
                            }
                            break;
                        }
                    }
                } else {
                    shouldBuild = 1;
                }
            } else if (request1_code != 1) {
                shouldBuild = -3;
            } else {
                shouldBuild = -2;
            }

            if (shouldBuild != 0) {
                return new TypefaceResult(shouldBuild);
            }

            Typeface subject;
            // The fallback path, which uses the whole list of arrays, is taken only on API 29 and
            // above when there is more than one array. Otherwise only the first array is used.
            if (request1.size() > 1 && Build.VERSION.SDK_INT >= 29) {
                k1.TypefaceCompatImpl compat = y.TypefaceCompat.a;
                Trace.beginSection("TypefaceCompat.createFromFontInfoWithFallback");
                try {
                    subject = compat.i(context, request1, font);
                } finally {
                    Trace.endSection();
                }
            } else {
                FontInfo[] fonts_array = request1.get(0);

                Trace.beginSection("TypefaceCompat.createFromFontInfo");
                try {
                    subject =
                        y.TypefaceCompat.a.h(context, fonts_array, font);
                } finally {
                    Trace.endSection();
                }
            }

            // Only a successful Typeface is cached. A null Typeface becomes -3 and is not stored,
            // so the next call fetches again.
            if (subject != null) {
                cache.put(cacheKey, subject);
                return new TypefaceResult(subject);
            } else {
                return new TypefaceResult(-3);
            }
        } finally {
            // Closes the outer getFontSync trace section on every return path, including the early
            // cache and error returns.
            Trace.endSection();
        }
    }

    static {
        // With a core size of 0, a maximum of 1 and an unbounded queue, tasks run one at a time on
        // a single thread, which exits after 10 seconds idle.
        ThreadPoolExecutor threadFactory =
            new ThreadPoolExecutor(
                    0,
                    1,
                    10000L,
                    TimeUnit.MILLISECONDS,
                    new LinkedBlockingDeque<>(),
                    new FontThreadFactory()
            );
        threadFactory.allowCoreThreadTimeOut(true);
        executor = threadFactory;
    }
}
