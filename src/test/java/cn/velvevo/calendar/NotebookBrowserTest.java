/*
 * Drives the NotebookBrowser plugin through a page started under Robolectric, and starts the
 * compatibility screen directly. Calls are posted as the page would post them, and each answer is
 * found by its callback id. Navigation events come back under the callback id of the addListener
 * call. The tests cover argument checks, where the overlay is placed, history, WebViewClient
 * guards, shutdown when the app stops, and the screen used when WebView profiles are missing. Some
 * tests change the static WebViewProvider.features set, so they put it back before they finish.
 */
package cn.velvevo.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.bridge.ManagedWebView;
import app.bridge.NotebookBrowserPlugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

import webkit.WebViewProvider;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowRecordingWebView.class})
public class NotebookBrowserTest {
    // Intent extra key that the tests put on the compatibility screen's intent and expect on the
    // intent the plugin starts.
    static final String URL_EXTRA = "cn.velvevo.calendar.notebook.WEBSITE_URL";

    static JSONObject call(Page page, String method, JSONObject options) throws Exception {
        // Waits up to 10 seconds for the fromNative message carrying this call's id; returns null
        // if none arrives in time.
        return page.await(page.post("NotebookBrowser", method, options), 10_000);
    }

    static String code(JSONObject answer) throws Exception {
        // Throws JSONException when the answer has no error object, so a call expected to fail
        // makes the test fail if it succeeds instead.
        return answer.getJSONObject("error").getString("code");
    }

    /** The events the page's listener got since the last read. */
    static List<JSONObject> events(Page page, String listener) throws Exception {
        List<JSONObject> events = new ArrayList<>();
        // newScripts moves the read position forward, so each call consumes what it reads; any
        // call answers among those scripts are dropped here too.
        for (String script : page.newScripts()) {
            JSONObject message = Page.message(script);
            // Events share the callback id of the addListener call, which is how they are told
            // apart from answers to other calls.
            if (message != null && listener.equals(message.getString("callbackId"))) events.add(message.getJSONObject("data"));
        }
        return events;
    }

    static JSONObject region(String url) throws Exception {
        // A 200×100 rectangle at (10, 20) in page units; viewportWidth 400 is the page width the
        // plugin scales from.
        return new JSONObject().put("x", 10).put("y", 20).put("width", 200).put("height", 100)
                .put("viewportWidth", 400).put("sessionId", "s1").put("url", url);
    }

    @Test
    public void overlayOpensNavigatesAndCloses() throws Exception {
        Page page = new Page();
        String listener = page.post("NotebookBrowser", "addListener", new JSONObject().put("eventName", "navigation"));
        NotebookBrowserPlugin browser = (NotebookBrowserPlugin) page.activity.bridge.v.get("NotebookBrowser").g;

        // Plain http is refused, and so is https carrying user info.
        assertEquals("INVALID_URL", code(call(page, "show", region("http://notes.example/a"))));
        assertEquals("INVALID_URL", code(call(page, "show", region("https://me:pw@notes.example/a"))));
        assertEquals("INVALID_BACKGROUND", code(call(page, "show", region("https://notes.example/a").put("backgroundColor", "red"))));
        // With nothing shown yet, goBack has no browser to act on.
        assertEquals("BROWSER_NOT_OPEN", code(call(page, "goBack", null)));

        JSONObject shown = call(page, "show", region("https://notes.example/a")).getJSONObject("data");
        assertEquals("s1", shown.getString("sessionId"));
        assertFalse(shown.getBoolean("canGoBack"));
        ManagedWebView overlay = browser.embeddedWebView;
        ShadowWebView site = shadowOf(overlay);
        assertEquals("https://notes.example/a", site.getLastLoadedUrl());
        // 400 page units span the app's web view: the region scales by its width.
        double scale = page.activity.bridge.k.getWidth() / 400.0;
        FrameLayout.LayoutParams placed = (FrameLayout.LayoutParams) browser.overlayContainer.getLayoutParams();
        // Edges are rounded inward: the left edge is ceiled and the right floored. With a
        // 600-pixel view, scale is 1.5, so the width is floor(315) - ceil(15) = 300 and the height
        // is floor(180) - ceil(30) = 150.
        assertEquals((int) Math.floor(210 * scale) - (int) Math.ceil(10 * scale), placed.width);
        assertEquals((int) Math.floor(120 * scale) - (int) Math.ceil(20 * scale), placed.height);
        assertEquals(View.VISIBLE, browser.overlayContainer.getVisibility());
        assertTrue(events(page, listener).stream().anyMatch(e -> "https://notes.example/a".equals(e.optString("url"))));

        // The user follows a link in the site; back and reload answer the state and tell the page.
        site.pushEntryToHistory("https://notes.example/a");
        site.pushEntryToHistory("https://notes.example/b");
        // The shadow history holds a then b; one goBack makes a current, and with nothing before
        // it canGoBack is false.
        assertFalse(call(page, "goBack", null).getJSONObject("data").getBoolean("canGoBack"));
        assertEquals(1, site.getGoBackInvocations());
        // The first event after goBack reports that a load is in progress.
        assertTrue(events(page, listener).get(0).getBoolean("loading"));
        assertEquals("s1", call(page, "reload", null).getJSONObject("data").getString("sessionId"));
        assertEquals(1, site.getReloadInvocations());
        assertFalse(events(page, listener).isEmpty());

        assertTrue(call(page, "hide", null).getBoolean("success"));
        // hide drops the plugin's reference and also detaches the view from its parent.
        assertNull(browser.embeddedWebView);
        assertNull(overlay.getParent());
    }

    @Test
    public void otherPagesAreRefusedAndWithoutProfilesTheCompatibilityScreenOpens() throws Exception {
        Page page = new Page();
        // A page from elsewhere in the app's web view may not open the browser.
        page.activity.bridge.k.loadUrl("https://elsewhere.example/");
        // The origin check uses the page currently loaded, so the app URL is reloaded afterwards
        // for the calls that follow.
        assertEquals("INVALID_ORIGIN", code(call(page, "show", region("https://notes.example/a"))));
        page.activity.bridge.k.loadUrl(page.activity.bridge.appUrl);

        // features is static and shared, so the finally block restores it to keep other tests
        // unaffected.
        WebViewProvider.features.remove("MULTI_PROFILE");
        try {
            assertEquals("WEBVIEW_PROFILE_UNAVAILABLE", code(call(page, "show", region("https://notes.example/a"))));
            // Even without profiles, the site can still open in the separate compatibility
            // activity, with the URL passed as an extra.
            assertTrue(call(page, "openCompatibility", new JSONObject().put("url", "https://notes.example/a")).getBoolean("success"));
            Intent started = shadowOf(page.activity).getNextStartedActivity();
            assertEquals(NotebookCompatibilityActivity.class.getName(), started.getComponent().getClassName());
            assertEquals("https://notes.example/a", started.getStringExtra(URL_EXTRA));
        } finally {
            WebViewProvider.features.add("MULTI_PROFILE");
        }
    }

    static NotebookCompatibilityActivity startCompatibility(String url) throws Exception {
        Intent intent = new Intent();
        // A null url leaves the extra out entirely, which exercises the screen's missing-URL path.
        return NotebookHost.start(url == null ? intent : intent.putExtra(URL_EXTRA, url));
    }

    static String text(TextView view) {
        return view.getText().toString();
    }

    @Test
    public void compatibilityScreenLoadsRefreshesAndGoesBack() throws Exception {
        NotebookCompatibilityActivity screen = startCompatibility("https://notes.example/a");
        LinearLayout bar = (LinearLayout) screen.rootLayout.getChildAt(0);
        // The bar holds close, then title, in that order; the refresh button is checked through
        // its own field.
        assertEquals(screen.getString(R.string.notebook_compat_close), text((TextView) bar.getChildAt(0)));
        assertEquals(screen.getString(R.string.notebook_compat_title), text((TextView) bar.getChildAt(1)));
        assertEquals(screen.getString(R.string.notebook_compat_refresh), text(screen.refreshButton));
        ShadowWebView page = shadowOf(screen.webContainer);
        assertEquals("https://notes.example/a", page.getLastLoadedUrl());
        // The loading message shows while the first load is still running.
        assertEquals(screen.getString(R.string.notebook_compat_loading), text(screen.messageView));

        screen.refreshButton.performClick();
        assertEquals(1, page.getReloadInvocations());

        // The user follows a link in the page: back returns to the first page, then closes.
        page.pushEntryToHistory("https://notes.example/a");
        page.pushEntryToHistory("https://notes.example/b");
        screen.onBackPressed();
        assertEquals(1, page.getGoBackInvocations());
        // The first back moves through the page history, so the screen stays open.
        assertFalse(screen.isFinishing());
        screen.onBackPressed();
        // With no history left, back closes the screen.
        assertTrue(screen.isFinishing());
    }

    @Test
    public void compatibilityScreenRefusesMissingOrPlainHttpUrl() throws Exception {
        // Both a missing URL and plain http leave the screen without a web view and with refresh
        // disabled.
        for (String url : new String[] {null, "http://notes.example/a"}) {
            NotebookCompatibilityActivity screen = startCompatibility(url);
            assertNull(screen.webContainer);
            assertEquals(screen.getString(R.string.notebook_compat_unavailable), text(screen.messageView));
            assertFalse(screen.refreshButton.isEnabled());
        }
    }

    // mainFrame decides which guard applies: main-frame requests go through navigation checks, and
    // other requests go through resource interception.
    static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    /** The error of the newest navigation event. */
    static String lastError(Page page, String listener) throws Exception {
        // Idling first lets posted event scripts run before they are read.
        page.idle();
        List<JSONObject> events = events(page, listener);
        // optString returns an empty string when the newest event carries no error.
        return events.get(events.size() - 1).optString("error");
    }

    @Test
    public void urlsAreNormalisedAndTheSiteStaysOnHttpsUntilTheAppStops() throws Exception {
        Page page = new Page();
        // A raw space makes the URL invalid; this check happens before any listener exists.
        assertEquals("INVALID_URL", code(call(page, "show", region("https://notes.example/a b"))));
        String listener = page.post("NotebookBrowser", "addListener", new JSONObject().put("eventName", "navigation"));
        NotebookBrowserPlugin browser = (NotebookBrowserPlugin) page.activity.bridge.v.get("NotebookBrowser").g;
        call(page, "show", region("HTTPS://notes.example/星"));
        ManagedWebView overlay = browser.embeddedWebView;
        // The scheme keeps its case, and the non-ASCII path is percent-encoded as UTF-8 bytes.
        assertEquals("HTTPS://notes.example/%E6%98%9F", shadowOf(overlay).getLastLoadedUrl());
        WebViewClient guard = shadowOf(overlay).getWebViewClient();
        // Returning true cancels the navigation: a main-frame move to http is stopped and
        // reported.
        assertTrue(guard.shouldOverrideUrlLoading(overlay, request("http://notes.example/b", true)));
        assertEquals("NAVIGATION_BLOCKED", lastError(page, listener));
        assertFalse(guard.shouldOverrideUrlLoading(overlay, request("https://notes.example/b", true)));
        // A file: subresource is answered with a 403 response instead of being loaded.
        assertEquals(403, guard.shouldInterceptRequest(overlay, request("file:///data/local/x.js", false)).getStatusCode());
        // A null return leaves data: subresources to the WebView.
        assertNull(guard.shouldInterceptRequest(overlay, request("data:text/plain,x", false)));
        guard.onReceivedHttpError(overlay, request("https://notes.example/b", true), new WebResourceResponse("text/html", "UTF-8", 404, "Not Found", Map.of(), null));
        assertEquals("HTTP_404", lastError(page, listener));
        // The array gives the anonymous handler somewhere it can record that cancel was called.
        boolean[] refused = {false};
        guard.onReceivedSslError(overlay, new SslErrorHandler() {
            @Override
            public void cancel() {
                refused[0] = true;
            }
        }, null);
        assertTrue(refused[0]);
        assertEquals("SSL_ERROR", lastError(page, listener));
        // A false return means no popup window is created, and the page is told the popup was
        // blocked.
        assertFalse(shadowOf(overlay).getWebChromeClient().onCreateWindow(overlay, false, false, null));
        assertEquals("POPUP_BLOCKED", lastError(page, listener));

        // The app goes to the background: the site is closed and the page told.
        page.controller.pause().stop();
        assertEquals("BROWSER_INACTIVE", lastError(page, listener));
        assertNull(browser.embeddedWebView);
        assertNull(overlay.getParent());
    }
}
