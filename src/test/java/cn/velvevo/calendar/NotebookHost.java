package cn.velvevo.calendar;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import webkit.WebViewProvider;

/**
 * The WebView provider and the system for NotebookBrowser; the start command's hook for the
 * browser job. A line with {@code "multiProfile": false} (or true) sets whether the provider
 * reports WebView profiles, and the compatibility screen the app starts is started as the system
 * would, with what it shows printed.
 */
public final class NotebookHost implements PageRunner.Hook {
    /** Starts the screen from an explicit intent, in the process its manifest entry names. */
    static NotebookCompatibilityActivity start(Intent intent) throws Exception {
        ComponentName screen = new ComponentName(RuntimeEnvironment.getApplication(), NotebookCompatibilityActivity.class);
        ShadowApplication.setProcessName(RuntimeEnvironment.getApplication().getPackageManager().getActivityInfo(screen, 0).processName);
        return Robolectric.buildActivity(NotebookCompatibilityActivity.class, intent.setComponent(screen)).setup().get();
    }

    @Override
    public void waiting(Page page, JSONObject call) throws Exception {
        if (call.has("multiProfile")) {
            if (call.getBoolean("multiProfile")) WebViewProvider.features.add("MULTI_PROFILE");
            else WebViewProvider.features.remove("MULTI_PROFILE");
        }
        Intent next = shadowOf(page.activity).peekNextStartedActivity();
        if (next == null || next.getComponent() == null
                || !NotebookCompatibilityActivity.class.getName().equals(next.getComponent().getClassName())) {
            return;
        }
        NotebookCompatibilityActivity screen = start(shadowOf(page.activity).getNextStartedActivity());
        LinearLayout bar = (LinearLayout) screen.rootLayout.getChildAt(0);
        StringBuilder shown = new StringBuilder("screen NotebookCompatibilityActivity:");
        for (int i = 0; i < bar.getChildCount(); i++) shown.append(" [").append(((TextView) bar.getChildAt(i)).getText()).append(']');
        shown.append(" message=").append(screen.messageView.getText());
        shown.append(" loaded=").append(screen.webContainer == null ? null : shadowOf(screen.webContainer).getLastLoadedUrl());
        System.out.println(shown);
    }
}
