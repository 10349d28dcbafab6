/*
 * Wraps an InputConnection without allowing the target to be replaced and lets a
 * PluginActionHandler handle committed content first. The content is wrapped for the handler only
 * when it is present on API 25 and above; otherwise the handler gets null. A false answer from the
 * handler sends the call on to the wrapped connection.
 */
package plugin.host;

import android.os.Build;
import android.os.Bundle;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.view.inputmethod.InputContentInfo;

import content.ContentHolder;

public final class InputConnectionProxy extends InputConnectionWrapper {
    public final PluginActionHandler handler;

    public InputConnectionProxy(InputConnection inputConnection, PluginActionHandler actionHandler) {
        super(inputConnection, false);
        this.handler = actionHandler;
    }

    @Override
    public final boolean commitContent(InputContentInfo inputContentInfo, int i, Bundle bundle) {
        ContentHolder content = null;
        if (inputContentInfo != null && Build.VERSION.SDK_INT >= 25) {
            content = new ContentHolder(11, new InputContentImpl(inputContentInfo));
        }
        // True means the handler consumed the content.
        if (this.handler.commitInputContent(content, i, bundle)) {
            return true;
        }
        return super.commitContent(inputContentInfo, i, bundle);
    }
}
