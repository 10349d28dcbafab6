/*
 * Shows a given HTTPS page in a separate WebView process inside a layout built in code: a top bar
 * with close, title and refresh buttons, a hidden status line, and a ManagedWebView added below
 * once a URL loads. loadFromIntent drives this from onCreate and onNewIntent. It normalizes the
 * URL extra and keeps the current view for an unchanged URL. Otherwise it releases the old view,
 * prepares the process once, then builds and navigates a new one. Any failure releases the view
 * and shows the unavailable message.
 */
package cn.velvevo.calendar;

import android.app.Application;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedDispatcher;
import androidx.emoji2.text.Api28Impl;
import androidx.fragment.app.CompatibilityBackCallback;
import androidx.webkit.ProcessGlobalConfig;

import base.BaseActivity;

import java.io.File;

import w0.WebViewFeatureInternal;

import app.bridge.NotebookCompatibilityClickListener;
import app.bridge.NotebookCompatibilityTask;
import app.bridge.ManagedWebView;
import app.bridge.AppHelpers;

public final class NotebookCompatibilityActivity extends BaseActivity {

    /**
     * Static, so initCompatProcess completes its setup at most once per process, across all
     * instances of this activity.
     */
    public static boolean compatReady;
    public LinearLayout rootLayout;
    public Button refreshButton;
    public TextView messageView;
    /**
     * Set and cleared together with currentUrl by loadFromIntent and releaseWebView. A non-null
     * view with an equal URL means no reload is needed.
     */
    public ManagedWebView webContainer;
    public String currentUrl;

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        rootLayout = new LinearLayout(this);
        rootLayout.setOrientation(LinearLayout.VERTICAL);

        LinearLayout topBar = new LinearLayout(this);
        topBar.setGravity(android.view.Gravity.CENTER_VERTICAL);
        Button backBtn = new Button(this);
        backBtn.setText(R.string.notebook_compat_close);
        backBtn.setOnClickListener(new NotebookCompatibilityClickListener(this, 0));
        topBar.addView(backBtn);

        TextView titleView = new TextView(this);
        titleView.setText(R.string.notebook_compat_title);
        titleView.setTextSize(16.0f);
        titleView.setGravity(android.view.Gravity.CENTER);
        // Width 0 with weight 1 lets the title take the space left between the two buttons.
        topBar.addView(titleView, new LinearLayout.LayoutParams(0, -2, 1.0f));

        refreshButton = new Button(this);
        refreshButton.setText(R.string.notebook_compat_refresh);
        refreshButton.setOnClickListener(new NotebookCompatibilityClickListener(this, 1));
        topBar.addView(refreshButton);
        rootLayout.addView(topBar);

        TextView statusView = new TextView(this);
        messageView = statusView;
        statusView.setGravity(android.view.Gravity.CENTER);
        // The polite live region lets screen readers announce the text when showMessage reveals
        // it.
        messageView.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        messageView.setVisibility(View.GONE);

        rootLayout.addView(messageView);
        setContentView(rootLayout);
        AppHelpers.enableEdgeToEdge(this);

        CompatibilityBackCallback compatBackCallback = new CompatibilityBackCallback(this);
        ((OnBackPressedDispatcher) s.a()).a(this, compatBackCallback);

        loadFromIntent(getIntent());
    }

    @Override
    public final void onDestroy() {
        // The WebView is released before super.onDestroy.
        releaseWebView();
        super.onDestroy();
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        loadFromIntent(intent);
    }

    @Override
    public final void onPause() {
        ManagedWebView webView = webContainer;
        if (webView != null) {
            webView.onPause();
        }
        super.onPause();
    }

    @Override
    public final void onResume() {
        super.onResume();
        ManagedWebView webView = webContainer;
        if (webView != null) {
            // Service-worker network loads are unblocked here and blocked again in onStop. A
            // RuntimeException from either call is ignored so the lifecycle still completes.
            ServiceWorkerWebSettings serviceWS = webView.serviceWorkerSettings;
            if (serviceWS != null) {
                try {
                    serviceWS.setBlockNetworkLoads(false);
                }
                catch (RuntimeException ignored) {
                }
            }
            webContainer.onResume();
        }
    }

    @Override
    public final void onStop() {
        ManagedWebView webView = webContainer;
        if (webView != null) {
            ServiceWorkerWebSettings serviceWS = webView.serviceWorkerSettings;
            if (serviceWS != null) {
                try {
                    serviceWS.setBlockNetworkLoads(true);
                }
                catch (RuntimeException ignored) {
                }
            }
        }
        super.onStop();
    }

    public final void loadFromIntent(Intent intent) {
        String safeUrl;
        try {
            // A URL that normalizeHttpsUrl rejects with IllegalArgumentException drops any current
            // view, shows the unavailable message and disables refresh until a valid URL arrives.
            safeUrl = AppHelpers.normalizeHttpsUrl(intent.getStringExtra("cn.velvevo.calendar.notebook.WEBSITE_URL"));
        }
        catch (IllegalArgumentException unusedException) {
            releaseWebView();
            showMessage(R.string.notebook_compat_unavailable);
            refreshButton.setEnabled(false);
            return;
        }
        refreshButton.setEnabled(true);
        // For example, an onNewIntent that repeats the current address keeps the loaded page
        // untouched.
        if (webContainer != null && safeUrl.equals(currentUrl)) {
            return;
        }
        releaseWebView();
        try {
            // Process setup must come before the first WebView is created. A RuntimeException from
            // setup or construction leaves no view and shows the message, with refresh still
            // enabled.
            initCompatProcess();
            webContainer = new ManagedWebView(this);
            webContainer.configure(CookieManager.getInstance(), ServiceWorkerController.getInstance().getServiceWorkerWebSettings(), new NotebookCompatibilityTask(this, 0), new NotebookCompatibilityTask(this, 1));
            // Full width, height 0 and weight 1 make the WebView fill the space below the bar and
            // the message.
            rootLayout.addView(webContainer, new LinearLayout.LayoutParams(-1, 0, 1.0f));
            // The URL is recorded before navigation, so a repeated intent for it is skipped even
            // while the page loads.
            currentUrl = safeUrl;
            webContainer.navigateTo(safeUrl);
        }
        catch (RuntimeException unusedException) {
            releaseWebView();
            showMessage(R.string.notebook_compat_unavailable);
        }
    }

    public final void releaseWebView() {
        // The fields are cleared before destroyView, so no later call reaches a view that is being
        // torn down.
        ManagedWebView current = webContainer;
        webContainer = null;
        currentUrl = null;
        if (current != null) {
            current.destroyView();
        }
    }

    public final void initCompatProcess() {
        if (compatReady) {
            return;
        }
        // On API 28 and later the activity must already run in the package's ":notebook_web"
        // process. Otherwise this throws, and loadFromIntent shows the unavailable message.
        if (Build.VERSION.SDK_INT >= 28) {
            if (!(getPackageName() + ":notebook_web").equals(Application.getProcessName())) {
                throw new IllegalStateException("The compatibility process is unavailable.");
            }
            Api28Impl.r();
        }
        else {
            // Below API 28 a WebView feature check comes first, then a data-directory suffix is
            // applied through ProcessGlobalConfig, which keeps this WebView's data apart.
            ProcessGlobalConfig config = new ProcessGlobalConfig();
            if (!WebViewFeatureInternal.b.a(this)) {
                throw WebViewFeatureInternal.a();
            }
            if ("notebook_web".indexOf(File.separatorChar) >= 0) {
                throw new IllegalArgumentException("Suffix notebook_web contains a path separator");
            }
            config.setDataDirectorySuffix(this, "notebook_web");
            ProcessGlobalConfig.apply(config);
        }
        // Set only after setup succeeds, so a failed attempt is retried on the next load.
        compatReady = true;
    }

    public final void showMessage(int resourceId) {
        // Shared by both failure paths in loadFromIntent. The status view starts out GONE and
        // becomes visible here.
        messageView.setText(resourceId);
        messageView.setVisibility(View.VISIBLE);
    }
}
