// Stands in for AndroidX ContentInfoCompat.BuilderCompat.
package compat;

import android.net.Uri;
import android.os.Bundle;

public interface ContentBuilder {
    void setLinkUri(Uri linkUri);

    void setExtras(Bundle extras);

    Object build();
}
