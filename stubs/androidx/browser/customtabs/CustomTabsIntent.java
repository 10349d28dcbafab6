// Stands in for the browser library's custom tab intent (androidx.browser's CustomTabsIntent): the
// launch intent b and its start options c; a(Context) gives the default browser's package.
package androidx.browser.customtabs;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;

public final class CustomTabsIntent {
    public final Intent b;
    public final Bundle c;

    public CustomTabsIntent(Intent intent, Bundle startOptions) {
        this.b = intent;
        this.c = startOptions;
    }

    /** Package of the activity that opens a plain http link by default, or null. */
    public static String a(Context context) {
        Intent probe = new Intent(Intent.ACTION_VIEW, Uri.parse("http://"));
        ResolveInfo info = context.getPackageManager().resolveActivity(probe, PackageManager.MATCH_DEFAULT_ONLY);
        return info == null || info.activityInfo == null ? null : info.activityInfo.packageName;
    }
}
