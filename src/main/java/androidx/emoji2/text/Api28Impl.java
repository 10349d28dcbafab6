package androidx.emoji2.text;

import android.webkit.WebView;

/**
 * WebView calls from API 28 (P), kept apart so older releases never load them.
 */
public final class Api28Impl {
    /** The compatibility process keeps its WebView data under the "notebook_web" suffix. */
    public static void r() {
        WebView.setDataDirectorySuffix("notebook_web");
    }
}
