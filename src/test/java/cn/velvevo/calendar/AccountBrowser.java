package cn.velvevo.calendar;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import keystore.AndroidKeyStoreProvider;

import org.json.JSONObject;

import server.AccountServer;

/**
 * The device key store and the account service stand-in for CalendarAccount, and the browser that
 * follows the sign-in page back to the app. The start command's hook for the account job.
 */
public final class AccountBrowser implements PageRunner.Hook {
    public AccountServer server;

    @Override
    public void before() throws Exception {
        AndroidKeyStoreProvider.install();
        server = new AccountServer("api.calendar.example", LoopbackTls.context()).start();
    }

    @Override
    public void waiting(Page page, JSONObject call) throws Exception {
        follow(page);
    }

    @Override
    public void after() {
        server.stop();
    }

    /**
     * If the app opened the sign-in page, loads it as the browser does and hands its redirect to
     * MainActivity as a new intent; returns the redirect, or null.
     */
    public static String follow(Page page) throws Exception {
        Intent opened = shadowOf(page.activity).peekNextStartedActivity();
        if (opened == null || opened.getData() == null || !"/oauth/authorize".equals(opened.getData().getPath())) return null;
        shadowOf(page.activity).getNextStartedActivity();
        HttpsURLConnection connection = (HttpsURLConnection) new URL(opened.getDataString()).openConnection();
        connection.setInstanceFollowRedirects(false);
        String location = connection.getHeaderField("Location");
        connection.disconnect();
        page.controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(location)));
        return location;
    }
}
