// Stands in for AndroidX InputContentInfoCompat.InputContentInfoCompatImpl.
package plugin.host;

import android.content.ClipDescription;
import android.net.Uri;

public interface InputContent {
    void requestPermission();

    Object unwrap();

    ClipDescription getDescription();

    Uri getContentUri();

    Uri getLinkUri();
}
