/*
 * Thin static wrappers around platform calls added in API level 33: they read an accessibility
 * node's unique id and whether its text is selectable, read an ActivityResult parcelable from a
 * Bundle by key, fetch an activity's OnBackInvokedDispatcher, and register or unregister back
 * callbacks on it. In e and f the dispatcher and callback arrive as Object and are cast inside; a
 * null argument fails the Kotlin null check before any cast.
 */
package androidx.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.accessibility.AccessibilityNodeInfo;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import kotlin.jvm.internal.Intrinsics;
import result.ActivityResult;

public abstract class Api33Impl {
    public static final String c(AccessibilityNodeInfo accessibilityNodeInfo) {
        return accessibilityNodeInfo.getUniqueId();
    }

    public static final boolean d(AccessibilityNodeInfo accessibilityNodeInfo) {
        return accessibilityNodeInfo.isTextSelectable();
    }

    public static final Object b(String key, Bundle bundle) {
        return bundle.getParcelable(key, ActivityResult.class);
    }

    /**
     * Registers at priority 0, the platform's default priority for back callbacks.
     */
    public static final void e(Object dispatcher, Object callback) {
        Intrinsics.checkNotNullParameter(dispatcher, "dispatcher");
        Intrinsics.checkNotNullParameter(callback, "callback");
        ((OnBackInvokedDispatcher) dispatcher).registerOnBackInvokedCallback(0, (OnBackInvokedCallback) callback);
    }

    public static final OnBackInvokedDispatcher a(Activity activity) {
        OnBackInvokedDispatcher onBackInvokedDispatcher = activity.getOnBackInvokedDispatcher();
        // Throws NullPointerException naming the getter if the platform returns null.
        Intrinsics.checkNotNullExpressionValue(onBackInvokedDispatcher, "getOnBackInvokedDispatcher(...)");
        return onBackInvokedDispatcher;
    }

    public static final void f(Object dispatcher, Object callback) {
        Intrinsics.checkNotNullParameter(dispatcher, "dispatcher");
        Intrinsics.checkNotNullParameter(callback, "callback");
        ((OnBackInvokedDispatcher) dispatcher).unregisterOnBackInvokedCallback((OnBackInvokedCallback) callback);
    }
}
