/*
 * Receives callbacks for four hosts, each kept in the single host field and cast to the type each
 * method expects. The callbacks cover closing a browser activity, answering a WebView permission
 * request, taking rich content from an input method into an edit text, and adjusting window insets
 * for a web view. A handler must only receive the callbacks that match its host.
 * commitInputContent is driven by InputConnectionProxy, which falls back to the wrapped connection
 * when this method returns false.
 */
package plugin.host;

import android.content.ClipData;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.View;
import android.webkit.PermissionRequest;

import com.capacitorjs.plugins.browser.BrowserControllerActivity;
import com.capacitorjs.plugins.browser.BrowserPlugin;
import com.getcapacitor.plugin.SystemBars;

import compat.ContentBuilder;
import compat.InsetsBuilder;
import compat.InsetsBuilderApi29;
import compat.InsetsBuilderApi30;
import compat.InsetsBuilderApi31;
import compat.InsetsBuilderApi34;
import compat.InsetsBuilderBase;
import compat.InsetsListener;
import compat.LegacyContentBuilder;
import compat.ViewContent;
import compat.WindowInsetsImpl;
import compat.WindowInsetsSnapshot;

import java.util.concurrent.atomic.AtomicBoolean;

import widget.ContentEditText;

import app.plugin.task.PermissionListener;

import browser.BrowserSession;

import androidx.core.graphics.Insets;

import result.ActivityResult;
import result.ResultCallback;

import content.ContentHolder;

import webkit.WebViewInfo;

public final class PluginActionHandler implements ResultCallback, PermissionListener, InsetsListener {
    /**
     * The callback target, whose type depends on use; each method casts it without checking, so a
     * mismatched host throws ClassCastException.
     */
    public final Object host;

    public PluginActionHandler(Object obj) {
        this.host = obj;
    }

    @Override
    public void onBrowserClosed(Object activityResult) {
        Object hostObject = this.host;
        ActivityResult result = (ActivityResult) activityResult;
        BrowserControllerActivity browserControllerActivity = (BrowserControllerActivity) hostObject;
        BrowserSession session = browserControllerActivity.v;
        // compareAndSet on the session's finished flag makes the browserFinished notification fire
        // at most once per session, even if this callback runs again; a null session or null
        // listener skips it.
        if (session != null && ((AtomicBoolean) session.finished).compareAndSet(false, true)) {
            PluginActionHandler listener = (PluginActionHandler) session.listener;
            if (listener != null) {
                ((BrowserPlugin) listener.host).l("browserFinished", null, false);
            }
        }
        // The activity is finished whether or not a notification was sent.
        browserControllerActivity.finish();
    }

    @Override
    public void onPermissionResult(Boolean granted) {
        PermissionRequest webPermissionRequest = (PermissionRequest) this.host;
        // On grant, every resource the request asked for is granted, so no partial grant is
        // possible here.
        if (granted) {
            webPermissionRequest.grant(webPermissionRequest.getResources());
        } else {
            webPermissionRequest.deny();
        }
    }


    /**
     * Returns true when the edit text took the content, and false when permission could not be
     * obtained or content was left over, which lets the proxy fall back to the wrapped connection.
     */
    public boolean commitInputContent(ContentHolder contentInfoCompat, int flags, Bundle opts) {
        ContentEditText editText = (ContentEditText) this.host;
        // On API 25 and above, flag bit 1 requires requesting permission on the content before
        // reading it, and attaches the raw info to the extras.
        if (Build.VERSION.SDK_INT >= 25 && (flags & 1) != 0) {
            try {
                ((InputContent) contentInfoCompat.payload).requestPermission();
            } catch (Exception e) {
                Log.w("InputConnectionCompat", "Can't insert content from IME; requestPermission() failed", e);
                // A failed request aborts the insert instead of throwing, so the proxy's
                // super.commitContent still gets a try.
                return false;
            }
            Object object = ((InputContent) contentInfoCompat.payload).unwrap();
            // A fresh or copied Bundle keeps the caller's extras unchanged when the key is added.
            if (opts == null) {
                opts = new Bundle();
            } else {
                opts = new Bundle(opts);
            }
            opts.putParcelable("androidx.core.view.extra.INPUT_CONTENT_INFO", (Parcelable) object);
        }
        // The clip carries one item, the content URI, under the content's own description.
        ClipData clipData = new ClipData(((InputContent) contentInfoCompat.payload).getDescription(), new ClipData.Item(((InputContent) contentInfoCompat.payload).getContentUri()));
        ContentBuilder builder;
        // API 31 and above uses the ContentHolder builder, while older levels fill a
        // LegacyContentBuilder's fields directly; both use source 2 and receive the same link URI
        // and extras.
        if (Build.VERSION.SDK_INT >= 31) {
            builder = new ContentHolder(clipData, 2);
        } else {
            LegacyContentBuilder legacyBuilder = new LegacyContentBuilder();
            builder = legacyBuilder;
            legacyBuilder.clip = clipData;
            legacyBuilder.source = 2;
        }
        builder.setLinkUri(((InputContent) contentInfoCompat.payload).getLinkUri());
        builder.setExtras(opts);
        // Only a null result from performReceiveContent counts as fully consumed.
        return ViewContent.performReceiveContent(editText, builder.build()) == null;
    }

    /**
     * Computes padding for the web view and the insets passed on, then hands the result to the
     * SystemBars host before returning it. Example: with major version 142, j set, type-8 insets
     * visible with bottom 300 and mask-647 bottom 48, the padding bottom is 300 and the passed
     * insets keep left, top and right with bottom 0. At version 145 that bottom stays 48. With j
     * unset, the view is padded on all sides and the mask-647 insets are zeroed.
     */
    @Override
    public WindowInsetsSnapshot applyWindowInsets(View coreWebView, WindowInsetsSnapshot onApplyWindowInsets) {
        SystemBars systemBars = (SystemBars) this.host;
        // 0 stands for an unknown version, so a missing package or versionName takes the
        // non-pass-through path.
        Integer num = 0;
        Integer webViewVersion = num;
        // The WebView major version decides how the insets are handled
        PackageInfo packageInfo = WebViewInfo.getCurrentPackage(systemBars.a.b);
        if (packageInfo != null && packageInfo.versionName != null) {
            // Only the text before the first dot is parsed, so a versionName like 141.2.3 gives
            // 141.
            webViewVersion = Integer.valueOf(packageInfo.versionName.split("\\.")[0]);
        }
        // Pass-through needs both a major version of 140 or higher and the host's j flag.
        boolean passInsetsThrough = webViewVersion.intValue() >= 140 && systemBars.j;
        WindowInsetsImpl currentInsets = onApplyWindowInsets.impl;
        // Mask 647 supplies left, top, right and the default bottom; type 8 supplies the bottom
        // used while type 8 is visible.
        Insets edge = currentInsets.getInsets(647);
        Insets edgeBottom = currentInsets.getInsets(8);
        boolean imeVisible = currentInsets.isVisible(8);
        if (passInsetsThrough) {
            // Only the bottom is padded here, and only while type 8 is visible; the other edges
            // stay in the insets for the web view to apply.
            coreWebView.setPadding(0, 0, 0, imeVisible ? edgeBottom.bottom : 0);
            // The builder class follows the device API level: 34, 31, 30 or 29, otherwise the base
            // builder.
            InsetsBuilder applier = Build.VERSION.SDK_INT >= 34 ? new InsetsBuilderApi34(onApplyWindowInsets) :
                    (Build.VERSION.SDK_INT >= 31 ? new InsetsBuilderApi31(onApplyWindowInsets) :
                            (Build.VERSION.SDK_INT >= 30 ? new InsetsBuilderApi30(onApplyWindowInsets) :
                                    (Build.VERSION.SDK_INT >= 29 ? new InsetsBuilderApi29(onApplyWindowInsets) : new InsetsBuilderBase(onApplyWindowInsets))));
            int left = edge.left;
            int top = edge.top;
            int right = edge.right;
            // The version is read again into num, which also defaults to 0.
            PackageInfo packageInfo2 = WebViewInfo.getCurrentPackage(systemBars.a.b);
            if (packageInfo2 != null && packageInfo2.versionName != null) {
                num = Integer.valueOf(packageInfo2.versionName.split("\\.")[0]);
            }


            // Below 144 with type 8 visible, the bottom is set to 0 so it is not counted in both
            // the padding and the insets; otherwise the mask-647 bottom passes through.
            int bottom = (num.intValue() >= 144 || !imeVisible) ? edge.bottom : 0;
            applier.setInsets(647, Insets.of(left, top, right, bottom));
            onApplyWindowInsets = applier.build();
        } else {
            // Here the view absorbs every edge as padding, taking the bottom from type 8 when it
            // is visible.
            coreWebView.setPadding(edge.left, edge.top, edge.right, (imeVisible ? edgeBottom.bottom : edge.bottom));
            InsetsBuilder applier = Build.VERSION.SDK_INT >= 34 ? new InsetsBuilderApi34(onApplyWindowInsets) :
                    (Build.VERSION.SDK_INT >= 31 ? new InsetsBuilderApi31(onApplyWindowInsets) :
                            (Build.VERSION.SDK_INT >= 30 ? new InsetsBuilderApi30(onApplyWindowInsets) :
                                    (Build.VERSION.SDK_INT >= 29 ? new InsetsBuilderApi29(onApplyWindowInsets) : new InsetsBuilderBase(onApplyWindowInsets))));
            // Zeroing mask 647 stops the content inside from applying the same space a second
            // time.
            applier.setInsets(647, Insets.of(0, 0, 0, 0));
            onApplyWindowInsets = applier.build();
        }
        // The host receives the same insets that are returned to the caller.
        systemBars.o(onApplyWindowInsets);
        return onApplyWindowInsets;
    }

}
