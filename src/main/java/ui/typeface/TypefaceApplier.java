/*
 * Applies a resolved typeface, optionally adjusted for weight and italic, to a weakly held
 * TextView, but only while its TextHelper still has a font load pending. applyTypeface casts
 * request to TextHelper and viewRef to WeakReference, so it relies on the first constructor; the
 * ByteBuffer constructor fills the same fields with other values. dispatchResult posts a
 * TargetTask for this object to the main looper.
 */
package ui.typeface;

import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import androidx.activity.TargetTask;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;

import widget.TextHelper;
import widget.TypefaceCompatHelper;
import widget.TypefaceSetter;

public final class TypefaceApplier {
    public final Object request;
    public final int styleFlags;
    public final int weight;
    public final Object viewRef;

    public TypefaceApplier(TextHelper requestOp, int weight, int styleFlags, WeakReference viewRef) {
        this.request = requestOp;
        this.weight = weight;
        this.styleFlags = styleFlags;
        this.viewRef = viewRef;
    }

    public TypefaceApplier(ByteBuffer requestCallback, ByteBuffer currentMain, int currentHash, int flags) {
        this.viewRef = requestCallback;
        this.request = currentMain;
        this.weight = currentHash;
        this.styleFlags = flags;
    }

    public void applyTypeface(Typeface tf) {
        Object ref;
        Object storedRef = this.viewRef;
        boolean italic = false;
        // From API 28 an explicit weight can be applied to the typeface
        if (Build.VERSION.SDK_INT >= 28) {
            int fontWeight = this.weight;
            // -1 means no explicit weight; bit 2 of styleFlags selects italic, so weight 700 with
            // flags 3 yields a 700-weight italic typeface.
            if (fontWeight != -1) {
                if ((this.styleFlags & 2) != 0) {
                    italic = true;
                }
                tf = TypefaceCompatHelper.create(tf, fontWeight, italic);
            }
        }
        TextHelper helper = (TextHelper) this.request;
        ref = storedRef;

        // Without a pending load the typeface is discarded, and a view that has been collected is
        // skipped too.
        if (helper.asyncFontPending) {
            helper.typeface = tf;
            TextView textView = (TextView) ((WeakReference) ref).get();
            if (textView != null) {
                // An attached view gets the change posted to its message queue, while a detached
                // one is set at once with the helper's style.
                if (textView.isAttachedToWindow()) {
                    int style = helper.style;
                    textView.post(new TypefaceSetter(textView, tf, style));
                } else {
                    textView.setTypeface(tf, helper.style);
                }
            }
        }
    }

    public void dispatchResult() {
        new Handler(Looper.getMainLooper()).post(new TargetTask(6, this));
    }
}
