// Stands in for the browser library's custom tab intent (androidx.browser CustomTabsIntent under its
// renamed name): the launch intent b and its start options c; a(Context) gives the default browser's
// package.
package androidx.emoji2.text;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;

public final class s_2 {
    public final Intent b;
    public final Bundle c;

    public s_2(Intent intent, Bundle startOptions) {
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
