// Stands in for the browser library's custom tab intent (androidx.browser's CustomTabsIntent): the
// launch intent and its start options; defaultBrowserPackage gives the default browser's package.
package androidx.browser.customtabs;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;

public final class CustomTabsIntent {
    public final Intent intent;
    public final Bundle startAnimationBundle;

    public CustomTabsIntent(Intent intent, Bundle startOptions) {
        this.intent = intent;
        this.startAnimationBundle = startOptions;
    }

    /** Package of the activity that opens a plain http link by default, or null. */
    public static String defaultBrowserPackage(Context context) {
        Intent probe = new Intent(Intent.ACTION_VIEW, Uri.parse("http://"));
        ResolveInfo info = context.getPackageManager().resolveActivity(probe, PackageManager.MATCH_DEFAULT_ONLY);
        return info == null || info.activityInfo == null ? null : info.activityInfo.packageName;
    }
}
