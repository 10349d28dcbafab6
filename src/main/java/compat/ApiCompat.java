package compat;

import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

/**
 * Settings that exist from API 26 (O); callers check the level first.
 */
public final class ApiCompat {
  /** Safe Browsing stays on, so hits reach onSafeBrowsingHit. */
  public static void configureSettings(WebSettings settings) {
    settings.setSafeBrowsingEnabled(true);
  }

  /** Autofill leaves the view and its page out, as form data is never saved. */
  public static void configureView(WebView view) {
    view.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
  }
}
