/*
 * Static wrappers over Android platform calls that need API 26 or higher. They cover notification
 * builders and a channel that share one channel id, the channel's description, a configuration's
 * color mode, WebView safe browsing, and autofill exclusion.
 */
package app.notify;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.res.Configuration;
import android.view.View;
import android.webkit.WebSettings;

import app.bridge.ManagedWebView;

public abstract class NotificationHelper {

    public static Notification.Builder createBuilder(Context context) {
        // Uses the same channel id as createChannel, so builders from here post to that channel
        // once it is registered.
        return new Notification.Builder(context, "calendar-anniversaries");
    }

    public static NotificationChannel createChannel() {
        return new NotificationChannel(
                        "calendar-anniversaries",
                        "节日与纪念日",
                        NotificationManager.IMPORTANCE_DEFAULT
                );
    }

    public static NotificationChannel getChannel(NotificationManager manager) {
        // Returns null if no channel with this id has been created yet.
        return manager.getNotificationChannel("calendar-anniversaries");
    }

    public static void setChannelDescription(NotificationChannel channel) {
        channel.setDescription("天象万年历的纪念日提醒");
    }

    public static void setColorMode(Configuration configuration, int font) {
        // The int is stored as given, without any check against the Configuration color mode
        // constants.
        configuration.colorMode = font;
    }

    public static void enableSafeBrowsing(WebSettings settings) {
        settings.setSafeBrowsingEnabled(true);
    }

    public static void excludeFromAutofill(ManagedWebView webView) {
        // Excludes this view and all of its descendants from autofill.
        webView.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
    }

}
