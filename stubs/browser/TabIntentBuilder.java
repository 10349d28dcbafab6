// Stands in for the browser library's custom tab intent builder (androidx.browser
// CustomTabsIntent.Builder): a VIEW intent marked as a custom tab, with its share state option.
package browser;

import android.content.Intent;
import android.os.Bundle;

import androidx.browser.customtabs.CustomTabsIntent;

public final class TabIntentBuilder {
    public final Intent intent = new Intent(Intent.ACTION_VIEW);

    public TabIntentBuilder() {
        Bundle extras = new Bundle();
        extras.putBinder("android.support.customtabs.extra.SESSION", null);
        intent.putExtras(extras);
    }

    /** Share state: 2 is off. */
    public TabIntentBuilder setOption(int shareState) {
        intent.putExtra("androidx.browser.customtabs.extra.SHARE_STATE", shareState);
        return this;
    }

    public CustomTabsIntent build() {
        return new CustomTabsIntent(intent, null);
    }
}
