// Stands in for AndroidX InputContentInfoCompat (payload: its impl) and, under the same renamed name, ContentInfoCompat's API 31 builder (payload: the platform builder).
package content;

import android.content.ClipData;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContentInfo;

import compat.ContentBuilder;

public final class ContentHolder implements ContentBuilder {
    public final Object payload;

    public ContentHolder(int kind, Object payload) {
        this.payload = payload;
    }

    public ContentHolder(ClipData clip, int source) {
        this.payload = new ContentInfo.Builder(clip, source);
    }

    @Override
    public void setLinkUri(Uri linkUri) {
        ((ContentInfo.Builder) payload).setLinkUri(linkUri);
    }

    @Override
    public void setExtras(Bundle extras) {
        ((ContentInfo.Builder) payload).setExtras(extras);
    }

    @Override
    public Object build() {
        return ((ContentInfo.Builder) payload).build();
    }
}
