/*
 * Hosts the app's web bridge. onCreate applies any retained screen-protection setting to the
 * window's secure flag and registers the app's plugin classes. It then calls initBridge, which
 * inflates the layout, gathers plugin classes, wires a Cordova plugin manager and message queue to
 * the WebView, builds the Bridge and restores a saved plugin call. onCreate then tints the window
 * from the stored palette. Each lifecycle callback does its bridge work only when bridge is
 * non-null, and onPause and onResume re-resolve the secure flag through the shared
 * ProtectionStateMachine.
 */
package cn.velvevo.calendar;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.WebView;

import androidx.activity.DeferredTask;
import androidx.activity.NonConfigurationInstances;
import com.getcapacitor.Logger;
import androidx.emoji2.text.QueueOrExport;

import com.getcapacitor.CapacitorWebView;

import viewcompat.WindowInsetsControllerApi30;
import viewcompat.WindowInsetsControllerApi26;
import viewcompat.WindowInsetsControllerApi35;
import viewcompat.ViewRunnable;

import base.BaseActivity;

import cordova.PluginHandle;
import cordova.PluginLoader;
import cordova.PluginManager;
import messages.MessageResult;
import cordova.RuntimePreferences;

import j2.WindowInsetsControllerImpl;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.Executors;

import org.apache.cordova.CoreAndroid;
import org.json.JSONException;
import org.json.JSONObject;

import app.plugin.task.Plugin;
import app.plugin.task.PluginCall;
import core.BridgeBuilder;
import core.PluginInvoker;
import com.getcapacitor.Bridge;
import app.plugin.task.TaskException;
import app.plugin.task.JsResult;
import core.BridgeContext;

import results.PendingResult;

import webbridge.CordovaBridge;
import webbridge.CapacitorEvalBridgeMode;

import com.getcapacitor.PermissionHelper;

import support.ConfigHolder;

import app.bridge.NotebookBrowserPlugin;
import app.bridge.CalendarAccountPlugin;
import app.bridge.ImageExportPlugin;
import app.bridge.SystemBarBackgroundDrawable;
import app.bridge.AppearanceModule;
import app.bridge.CalendarReminders;
import app.bridge.AppHelpers;
import app.bridge.StarFinderSensors;
import app.bridge.CalendarWidgetsPlugin;
import app.bridge.ScreenProtection;
import app.bridge.ProtectionStateMachine;

public class MainActivity extends BaseActivity {

    /**
     * initBridge appends these classes to bridgeBuilder.b after the asset-configured plugins, so
     * entries must be added before onCreate calls initBridge.
     */
    public final ArrayList<Class<? extends Plugin>> initialPlugins = new ArrayList<>();
    /**
     * Assigned only near the end of initBridge, after the saved plugin call has been restored, so
     * any lifecycle callback running earlier sees null.
     */
    public Bridge bridge;
    public final BridgeBuilder bridgeBuilder = new BridgeBuilder(this);
    /**
     * Raised in onStart and lowered in onStop, clamped at zero. The drop to zero is the only point
     * where onStop calls bridge.p.b(false).
     */
    public int startedCount = 0;
    /**
     * onCreate, onPause, onResume and h() all read this one machine, so the paused/resumed request
     * and the enabled setting are combined in one place.
     */
    public final ProtectionStateMachine protectionStateMachine = new ProtectionStateMachine();

    /**
     * Returns Boolean true while protection is enabled and null otherwise. onCreate reads the
     * retained value with Boolean.TRUE.equals, which treats null the same as off.
     */
    @Override
    public final Object h() {
        if (protectionStateMachine.enabled) {
            return true;
        }
        return null;
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        Bridge task = this.bridge;
        if (task != null) {
            boolean handled;
            // The request code is looked up among Capacitor plugins first. A match that has a
            // Plugin attached counts as handled and consumes the saved call in y, which is handed
            // over only if that plugin has no call of its own yet.
            PluginInvoker plugin = task.c(requestCode);
            if (plugin != null && plugin.g != null) {
                if (plugin.g.c == null) {
                    PluginCall savedCall = task.y;
                    if (savedCall != null) {
                        plugin.g.c = savedCall;
                    }
                }
                // Cleared whether or not it was handed over, so a saved call is never offered to a
                // second result.
                task.y = null;
                handled = true;
            } else {
                Logger.debug("Unable to find a Capacitor plugin to handle requestCode, trying Cordova plugins " + requestCode);
                // With no Capacitor match, the Cordova side decides, and super receives the result
                // only when neither side claims the code.
                handled = task.l.b(requestCode, resultCode, data);
            }
            if (!handled) {
                super.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    @Override
    public final void onConfigurationChanged(Configuration configuration) {
        // dispatchConfigurationChanged runs super and informs plugins first. The ViewRunnable is
        // posted, so it runs on the UI thread after the current message instead of inside this
        // callback.
        dispatchConfigurationChanged(configuration);
        View content = this.findViewById(android.R.id.content);
        if (content != null) {
            content.post(new ViewRunnable(content, 1));
        }
    }

    @Override
    public final void onCreate(Bundle bundle) {
        // getLastNonConfigurationInstance returns null on a fresh launch, which counts as
        // protection off. Only an exact Boolean.TRUE in the retained field turns it on.
        NonConfigurationInstances retained = (NonConfigurationInstances) getLastNonConfigurationInstance();
        boolean isRetainedProtectionEnabled;
        if (retained != null) {
            isRetainedProtectionEnabled = Boolean.TRUE.equals(retained.a);
        } else {
            isRetainedProtectionEnabled = false;
        }
        Window window = getWindow();
        if (window != null) {
            // setEnabled gets both the retained setting and the flag already on the window, and
            // returns the flag that is then applied.
            boolean currentFlag = ScreenProtection.isFlagSecure(window);
            boolean finalFlag = this.protectionStateMachine.setEnabled(isRetainedProtectionEnabled, currentFlag);
            ScreenProtection.setFlagSecure(window, finalFlag);
        }
        // Plugins must be registered before initBridge. initBridge hands bridgeBuilder.b to the
        // Bridge it builds, and later registrations never reach that task.
        this.registerPlugin(ScreenProtection.class);
        this.registerPlugin(ImageExportPlugin.class);
        this.registerPlugin(CalendarReminders.class);
        this.registerPlugin(AppearanceModule.class);
        this.registerPlugin(CalendarAccountPlugin.class);
        this.registerPlugin(CalendarWidgetsPlugin.class);
        this.registerPlugin(CalendarUpdaterPlugin.class);
        this.registerPlugin(NotebookBrowserPlugin.class);
        this.registerPlugin(StarFinderSensors.class);
        this.initBridge(bundle);
        AppHelpers.enableEdgeToEdge(this);
        int selectedColor = AppearanceModule.greenLightStatus;
        // The palette is read from private preferences and maps to an index: "blue" gives 3, "red"
        // gives 2, and "green", a missing key or any other value gives 1.
        String prefs = this.getSharedPreferences("calendar-appearance", 0).getString("palette", "green");
        int n;
        if ("blue".equals(prefs)) {
            n = 3;
        } else if ("red".equals(prefs)) {
            n = 2;
        } else {
            n = 1;
        }
        boolean isDark = AppearanceModule.isDarkMode(this);
        // The background color depends on both the palette index and dark mode.
        int bgColor = AppearanceModule.colorFor(n, isDark);
        int statusColor;
        // Blue and red each have a light and a dark status color, while index 1 uses
        // greenLightStatus in both modes. For example, "red" in dark mode gives n = 2 and
        // redDarkStatus.
        if (n == 3) {
            if (isDark) {
                statusColor = AppearanceModule.blueDarkStatus;
            } else {
                statusColor = AppearanceModule.blueLightStatus;
            }
        } else if (n == 2) {
            if (isDark) {
                statusColor = AppearanceModule.redDarkStatus;
            } else {
                statusColor = AppearanceModule.redLightStatus;
            }
        } else {
            statusColor = AppearanceModule.greenLightStatus;
        }
        Window wn = this.getWindow();
        // One drawable instance backs both the window and the decor view, so both show the same
        // background and status colors.
        SystemBarBackgroundDrawable drawable = new SystemBarBackgroundDrawable(wn.getDecorView());
        drawable.color = bgColor;
        drawable.border = statusColor;
        drawable.invalidateSelf();
        wn.setBackgroundDrawable(drawable);
        wn.getDecorView().setBackground(drawable);
        wn.setStatusBarColor(statusColor);
        wn.setNavigationBarColor(bgColor);
        
        View decorView = wn.getDecorView();
        // lightBars is the inverse of dark mode and is passed to k below.
        boolean lightBars = !isDark;
        ConfigHolder controllerHost = new ConfigHolder(decorView);
        WindowInsetsControllerImpl windowInsetsController;
        // The controller variant depends on the API level. 35 and up use Api35, 30 to 34 use
        // Api30, and 26 to 29 use Api26. Below 26 the Api30 class is reused with third argument 0
        // instead of 1.
        int apiLevel = Build.VERSION.SDK_INT;
        if (apiLevel >= 35) {
            windowInsetsController = new WindowInsetsControllerApi35(wn, controllerHost, 1);
        } else {
            if (apiLevel >= 30) {
                windowInsetsController = new WindowInsetsControllerApi30(wn, controllerHost, 1);
            } else {
                if (apiLevel >= 26) {
                    windowInsetsController = new WindowInsetsControllerApi26(wn, controllerHost, 0);
                } else {
                    windowInsetsController = new WindowInsetsControllerApi30(wn, controllerHost, 0);
                }
            }
        }
        windowInsetsController.l(false);
        windowInsetsController.k(lightBars);
        // bridge stays null when initBridge fell back to the alternate layout. That is why
        // every lifecycle method checks it.
        Bridge task = this.bridge;
        if (task != null) {
            // The WebView also gets bgColor so its background matches the window.
            task.k.setBackgroundColor(bgColor);
        }
    }

    @Override
    public final void onDestroy() {
        // super.onDestroy runs first. Plugin teardown through g.e() and the Cordova manager's b()
        // call follow only when a bridge exists.
        super.onDestroy();
        Bridge task = this.bridge;
        if (task != null) {
            for (PluginInvoker plugin : task.v.values()) {
                plugin.g.e();
            }
            task.r.quitSafely();
            CordovaBridge webViewImpl = task.m;
            if (webViewImpl != null) {
                webViewImpl.a.b();
            }
            Logger.debug("App destroyed");
        }
    }

    @Override
    public final void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        Bridge task = this.bridge;
        if (task != null) {
            WebView web = task.k;
            // Child views are removed before destroy is called on the WebView.
            web.removeAllViews();
            web.destroy();
        }
    }

    @Override
    public final void onNewIntent(Intent intent) {
        // Every Capacitor plugin receives the intent through g.f. initBridge also calls this
        // method with the launch intent once bridge is assigned.
        super.onNewIntent(intent);
        Bridge task = this.bridge;
        if (task != null) {
            for (PluginInvoker plugin : task.v.values()) {
                plugin.g.f(intent);
            }
            CordovaBridge webViewImpl = task.m;
            if (webViewImpl != null) {
                PluginManager manager = webViewImpl.a;
                if (manager != null) {
                    Map plugins = manager.a;
                    synchronized (plugins) {
                        for (PluginHandle handle : manager.a.values()) {
                        }
                    }
                }
            }
        }
    }

    @Override
    public final void onPause() {
        Window window = this.getWindow();
        if (window != null) {
            boolean currentFlag = ScreenProtection.isFlagSecure(window);
            ProtectionStateMachine statemachine = this.protectionStateMachine;
            // requested is updated before resolve, so the paused state decides the flag.
            statemachine.requested = false;
            boolean targetFlag = statemachine.resolve(currentFlag);
            ScreenProtection.setFlagSecure(window, targetFlag);
        }
        // The secure flag is updated before the bridge pauses. pauseBridge also calls
        // super.onPause.
        this.pauseBridge();
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] requestedPermissions, int[] grantResults) {
        boolean handled = false;
        Bridge task = this.bridge;
        if (task != null) {
            // Capacitor plugins are checked first. With no match, Cordova's l.a(requestCode)
            // decides, and a JSONException leaves handled false so the result goes to super.
            PluginInvoker plugin = task.c(requestCode);
            if (plugin == null) {
                Logger.debug("Unable to find a Capacitor plugin to handle permission requestCode, trying Cordova plugins " + requestCode);
                try {
                    handled = task.l.a(requestCode);
                } catch (JSONException e) {
                    Logger.debug("Error on Cordova plugin permissions request " + e.getMessage());
                }
            } else if (plugin.f == null) {
                handled = true;
                Plugin plugin2 = plugin.g;
                plugin2.getClass();
                // Each requested permission is checked in order. At the first one
                // PermissionHelper.g rejects, a message is built from PermissionHelper.f over all
                // requested permissions, so it lists every missing one. For example, if [A, B] are
                // requested and both are missing, the check fails at A and the message names A and
                // B.
                int length = requestedPermissions.length;

                for (int i = 0; i < length; i++) {
                    String permission = requestedPermissions[i];
                    // After the message is passed to c.g, c is cleared and the loop stops, so the
                    // pending call receives one message at most.
                    if (!PermissionHelper.g(plugin2.a.b, permission)) {
                        StringBuilder sb = new StringBuilder();
                        sb.append("Missing the following permissions in AndroidManifest.xml:\n");
                        for (String missing : PermissionHelper.f(plugin2.a.b, requestedPermissions)) {
                            sb.append(missing + "\n");
                        }
                        plugin2.c.g(sb.toString(), null, null);
                        plugin2.c = null;
                        break;
                    }
                }
            }
            if (!handled) {
                super.onRequestPermissionsResult(requestCode, requestedPermissions, grantResults);
            }
        }
    }

    @Override
    public final void onRestart() {
        super.onRestart();
        Bridge task = this.bridge;
        if (task != null) {
            for (PluginInvoker plugin : task.v.values()) {
                plugin.g.getClass();
            }
            Logger.debug("App restarted");
        }
    }

    @Override
    public final void onResume() {
        // resumeBridge, which includes super.onResume, runs before the layout runnable and the
        // flag update.
        this.resumeBridge();
        View content = this.findViewById(android.R.id.content);
        if (content != null) {
            content.post(new ViewRunnable(content, 1));
        }
        Window window = this.getWindow();
        if (window != null) {
            boolean currentFlag = ScreenProtection.isFlagSecure(window);
            ProtectionStateMachine statemachine = this.protectionStateMachine;
            // requested is set to true before resolve, which mirrors onPause setting it to false.
            statemachine.requested = true;
            boolean targetFlag = statemachine.resolve(currentFlag);
            ScreenProtection.setFlagSecure(window, targetFlag);
        }
    }

    @Override
    public final void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        Bridge task = this.bridge;
        if (task != null) {
            Logger.debug("Saving instance state!");
            // The saved call y is persisted only if its plugin is registered and that plugin's
            // last call id g names a call stored in the bridge's w map.
            PluginCall savedCall = task.y;
            if (savedCall != null) {
                String pluginId = savedCall.b;
                String methodName = savedCall.d_2;
                PluginInvoker plugin = task.v.get(pluginId);
                if (plugin != null) {
                    Plugin owner = plugin.g;
                    Bridge ownerTask = owner.a;
                    String lastCallId = owner.g;
                    PluginCall call;
                    // A null call id yields no call, which ends in the error log instead of a
                    // save.
                    if (lastCallId == null) {
                        ownerTask.getClass();
                        call = null;
                    } else {
                        call = ownerTask.w.get(lastCallId);
                    }
                    Bundle bundle2 = null;
                    // The stored call's e is saved as a JSON string under _json. A call whose e is
                    // null still yields an empty bundle, and that empty bundle is enough to save.
                    if (call != null) {
                        Bundle bundle3 = new Bundle();
                        JsResult callData = call.e;
                        if (callData != null) {
                            bundle3.putString("_json", callData.toString());
                        }
                        bundle2 = bundle3;
                    }
                    // These four keys are the ones initBridge reads back when it restores the
                    // call.
                    if (bundle2 != null) {
                        bundle.putString("capacitorLastActivityPluginId", pluginId);
                        bundle.putString("capacitorLastActivityPluginMethod", methodName);
                        bundle.putString("capacitorLastPluginCallOptions", savedCall.e.toString());
                        bundle.putBundle("capacitorLastPluginCallBundle", bundle2);
                        return;
                    }
                    Logger.error("Couldn't save last " + pluginId + "'s Plugin " + methodName + " call");
                }
            }
        }
    }

    @Override
    public final void onStart() {
        super.onStart();
        this.startedCount = this.startedCount + 1;
        Bridge task = this.bridge;
        if (task != null) {
            for (PluginInvoker plugin : task.v.values()) {
                plugin.g.i();
            }
            CordovaBridge webViewImpl = task.m;
            if (webViewImpl != null) {
                PluginManager manager = webViewImpl.a;
                Map plugins = manager.a;
                synchronized (plugins) {
                    for (PluginHandle handle : manager.a.values()) {
                    }
                }
            }
            Logger.debug("App started");
        }
    }

    @Override
    public final void onStop() {
        super.onStop();
        if (this.bridge != null) {
            // Math.max keeps the count from going below zero. For example, 1 → 0 calls p.b(false),
            // 2 → 1 does not, and an extra stop at 0 stays 0. resumeBridge calls p.b(true) on
            // every resume.
            this.startedCount = Math.max(0, this.startedCount - 1);
            if (this.startedCount == 0) {
                this.bridge.p.b(false);
            }

            Bridge task = this.bridge;
            for (PluginInvoker plugin : task.v.values()) {
                plugin.g.j();
            }
            CordovaBridge webViewImpl = task.m;
            if (webViewImpl != null) {
                PluginManager manager = webViewImpl.a;
                Map plugins = manager.a;
                synchronized (plugins) {
                    for (PluginHandle handle : manager.a.values()) {
                    }
                }
            }
            Logger.debug("App stopped");
        }
    }


    /**
     * Calls super before informing each Capacitor plugin through d(). Both onConfigurationChanged
     * and any other caller share this order.
     */
    public final void dispatchConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        Bridge task = this.bridge;
        if (task != null) {
            for (PluginInvoker plugin : task.v.values()) {
                plugin.g.d();
            }
        }
    }

    /**
     * Runs the activity's super.onCreate, so the secure-flag and registration work in onCreate
     * happens before the base activity is created.
     */
    public final void initBridge(Bundle bundle) {
        // The saved bundle is kept in bridgeBuilder.a for restoring the pending call and the Cordova
        // state further down.
        super.onCreate(bundle);
        bridgeBuilder.a = bundle;
        // The theme is applied to the application and the activity before setContentView, so the
        // inflated views pick it up.
        getApplication().setTheme(2131689478);
        this.setTheme(2131689478);
        // If the main layout fails to inflate, the alternate layout is shown and no bridge is
        // built, leaving bridge null.
        try {
            setContentView(2131427364);
        } catch (Exception e) {
            setContentView(2131427368);
            return;
        }
        AssetManager assets = getAssets();
        // A() yields plugin classes from the assets, and they follow the classes registered in
        // onCreate. A TaskException is logged and leaves builder.b with whatever was added before
        // it.
        ConfigHolder pluginConfig = new ConfigHolder(26, assets);
        try {
            BridgeBuilder configTask = this.bridgeBuilder;
            Iterator iterator = pluginConfig.A().iterator();
            while (iterator.hasNext()) {
                Class plugin = (Class) iterator.next();
                configTask.b.add(plugin);
            }
        } catch (TaskException e) {
            Logger.error("Error loading plugins.", e);
        }
        Logger.debug("Starting BridgeActivity");
        BridgeBuilder builder = this.bridgeBuilder;
        // initialPlugins are added last, so builder.b holds registered classes, then asset
        // classes, then these.
        for (Class plugin : initialPlugins) {
            builder.b.add(plugin);
        }

        // After f parses from the application context, the loader's h serves as runtime
        // preferences and its b as the Cordova plugin list.
        PluginLoader parser = new PluginLoader();
        parser.f(builder.d.getApplicationContext());
        RuntimePreferences runtimeConfig = (RuntimePreferences) parser.h;
        builder.d.getIntent().getExtras();
        runtimeConfig.getClass();
        ArrayList loadedPlugins = parser.b;

        MainActivity activity = builder.d;
        Executors.newCachedThreadPool();
        // pendingResult starts with b false. A saved bundle fills f and g from "callbackService"
        // and "plugin" and sets b true, which later triggers a single resume event.
        CordovaBridge pendingResult = new CordovaBridge();
        pendingResult.b = false;
        pendingResult.c = activity;
        ConfigHolder pluginResults = new ConfigHolder(13, false);
        pluginResults.c = new SparseArray<Object>();
        pendingResult.e = pluginResults;
        Bundle savedState = builder.a;
        if (savedState != null) {
            pendingResult.f = savedState.getString("callbackService");
            pendingResult.g = savedState.getBundle("plugin");
            pendingResult.b = true;
        }

        // The WebView comes from the layout inflated above. This point is reached only when that
        // inflation succeeded.
        WebView webView = (WebView) builder.d.findViewById(2131230919);
        Context context = builder.d.getApplicationContext();
        CordovaBridge webViewImpl = new CordovaBridge();
        webViewImpl.c = context;
        webViewImpl.f = pendingResult;
        webViewImpl.g = webView;
        webViewImpl.d = runtimeConfig;
        // The manager receives the implementation, the pending-result holder stored in f, and the
        // loaded Cordova plugin list.
        webViewImpl.a = new PluginManager(webViewImpl, (CordovaBridge) webViewImpl.f, loadedPlugins);
        context.getContentResolver();
        context.getAssets();
        QueueOrExport messageQueue = new QueueOrExport();
        webViewImpl.e = messageQueue;

        CordovaBridge bridgeRef = (CordovaBridge) webViewImpl.f;
        // The eval mode is the only mode added, so it becomes the first mode activated below.
        CapacitorEvalBridgeMode holder = new CapacitorEvalBridgeMode(webView, bridgeRef);
        ((ArrayList) messageQueue.b).add(holder);
        QueueOrExport queue = (QueueOrExport) webViewImpl.e;
        // Activate the first registered mode and flush queued messages on the UI thread
        if (((ArrayList) queue.b).size() > 0) {
            CapacitorEvalBridgeMode firstMode = (CapacitorEvalBridgeMode) ((ArrayList) queue.b).get(0);
            // The switch happens only when the first mode differs from the current c. The lock
            // covers both the swap and the emptiness check of a, and the flush is posted to the UI
            // thread instead of running inline.
            if (firstMode != (CapacitorEvalBridgeMode) queue.c) {
                synchronized (queue) {
                    queue.c = firstMode;
                    if (firstMode != null && !((LinkedList) queue.a).isEmpty()) {
                        ((MainActivity) firstMode.b.c).runOnUiThread(new DeferredTask(firstMode, queue, 3));
                    }
                }
            }
        }
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptThirdPartyCookies(webView, true);
        PluginManager pManager = webViewImpl.a;
        pManager.e = true;
        pManager.c();
        pManager.b();
        pManager.a.clear();
        pManager.e();
        PluginManager registryRef = webViewImpl.a;
        // The same manager is shared by pendingResult, the resume branch below and the Bridge.
        pendingResult.a = registryRef;

        // A stored result in d is replayed first. Only when there is none does a restored bundle
        // (b true) produce one resume event to CoreAndroid, after which b is cleared so it is not
        // sent again.
        PendingResult res = (PendingResult) pendingResult.d;
        if (res != null) {
            pendingResult.b(res.a, res.b, (Intent) res.c);
        } else if (pendingResult.b) {
            pendingResult.b = false;
            if (registryRef != null) {
                CoreAndroid androidPlugin = (CoreAndroid) registryRef.a("CoreAndroid");
                if (androidPlugin != null) {
                    JSONObject obj = new JSONObject();
                    try {
                        obj.put("action", "resume");
                    } catch (JSONException e) {
                        // A failed put is only logged, and the event is still sent with whatever
                        // obj holds.
                        Log.e("CordovaInterfaceImpl", "Failed to create event message", e);
                    }
                    androidPlugin.sendResumeEvent(new MessageResult(obj));
                }
            }
        }

        MainActivity activity6 = builder.d;
        Bridge task = new Bridge(activity6, webView, builder.b, builder.c, pendingResult, registryRef, runtimeConfig);
        // Only a CapacitorWebView is linked back to the bridge. Other WebView types are left
        // unlinked.
        if (webView instanceof CapacitorWebView) {
            ((CapacitorWebView) webView).setBridge(task);
        }

        task.m = webViewImpl;
        task.A = builder.e;

        Bundle restoredState = builder.a;
        if (restoredState != null) {
            // The restore reads the same keys that onSaveInstanceState writes.
            String lastPluginId = restoredState.getString("capacitorLastActivityPluginId");
            String lastPluginMethod = restoredState.getString("capacitorLastActivityPluginMethod");
            String lastCallOptions = restoredState.getString("capacitorLastPluginCallOptions");
            if (lastPluginId != null) {
                // The call is rebuilt with id "-1" only when both the plugin id and the options
                // are present. Invalid JSON is logged and leaves y unset.
                if (lastCallOptions != null) {
                    try {
                        JsResult callData = new JsResult(lastCallOptions);
                        BridgeContext messageHandler = task.q;
                        task.y = new PluginCall(messageHandler, lastPluginId, "-1", lastPluginMethod, callData);
                    } catch (JSONException e2) {
                        Logger.error("Unable to restore plugin call, unable to parse persisted JSON object", e2);
                    }
                }
                // This check runs whenever a plugin id was saved. A missing bundle or an
                // unregistered plugin logs an error.
                Bundle lastCallBundle = restoredState.getBundle("capacitorLastPluginCallBundle");
                PluginInvoker plugin2 = task.v.get(lastPluginId);
                if (lastCallBundle != null && plugin2 != null) {
                    plugin2.g.getClass();
                } else {
                    Logger.error("Unable to restore last plugin call");
                }
            }
        }
        // Assigned only after the restore, so the lifecycle callbacks never see a bridge without
        // its Cordova side and restored call.
        this.bridge = task;

        task.n.a("KeepRunning", true);
        // bridge is already set, so the launch intent passes the null check in onNewIntent and
        // reaches every plugin.
        this.onNewIntent(this.getIntent());
    }

    /**
     * Calls super.onPause first, then each plugin's g(), then the Cordova pause.
     */
    public final void pauseBridge() {
        super.onPause();
        Bridge task = this.bridge;
        if (task != null) {
            for (PluginInvoker plugin : task.v.values()) {
                plugin.g.g();
            }

            if (task.m != null) {
                // KeepRunning read from n defaults to true. Only a false value leads to the
                // WebView pause below.
                boolean keepRunning = true;
                if (!task.n.a("KeepRunning", true)) {
                    task.l.getClass();
                    keepRunning = false;
                }
                CordovaBridge webViewImpl = task.m;
                webViewImpl.getClass();
                // b set here lets resumeBridge send "resume" only after at least one pause.
                webViewImpl.b = true;
                webViewImpl.a.c();
                webViewImpl.d("pause");
                // pauseTimers pauses timers for every WebView in the process, not just this one,
                // so it runs only when KeepRunning is off.
                if (!keepRunning) {
                    WebView sysWeb = (WebView) webViewImpl.g;
                    sysWeb.onPause();
                    sysWeb.pauseTimers();
                }
            }
            Logger.debug("App paused");
        }
    }

    /**
     * Calls super.onResume, then p.b(true), then each plugin's h().
     */
    public final void resumeBridge() {
        super.onResume();
        Bridge task = this.bridge;
        if (task != null) {
            // This pairs with the p.b(false) that onStop calls when the started count reaches
            // zero.
            task.p.b(true);
            Bridge current = this.bridge;
            for (PluginInvoker plugin : current.v.values()) {
                plugin.g.h();
            }
            CordovaBridge webViewImpl = current.m;
            if (webViewImpl != null) {
                current.n.a("KeepRunning", true);
                WebView mWebview = (WebView) webViewImpl.g;
                // onResume and resumeTimers run on every resume, whether or not pauseBridge paused
                // the WebView.
                mWebview.onResume();
                mWebview.resumeTimers();

                PluginManager manager = webViewImpl.a;
                Map plugins = manager.a;
                synchronized (plugins) {
                    for (PluginHandle handle : manager.a.values()) {
                    }
                }

                // Skipped on a resume with no earlier pause, such as the first one after creation.
                if (webViewImpl.b) {
                    webViewImpl.d("resume");
                }
            }
            Logger.debug("App resumed");
        }
    }

    /**
     * Only effective before initBridge builds the Bridge.
     */
    public final void registerPlugin(Class<? extends Plugin> cls) {
        this.bridgeBuilder.b.add(cls);
    }
}
