/*
 * Packs one of several plugin operations into a Runnable that can be handed to a thread or the UI
 * queue, and picks the body to run by mode. The operations are: dispatching a bridge method call,
 * setting system bar styles, running a browser sign-in, validating and starting a calendar update,
 * finishing that update, refreshing widgets, toggling secure-window protection, or writing an
 * exported PNG. The four Object slots are untyped, and each mode casts them to the types it
 * expects. A task built with mismatched slots therefore fails with ClassCastException only when it
 * runs. Results go back through the call, session or plugin stored in the slots, not through a
 * return value.
 */
package app.plugin.task;

import android.app.Activity;
import android.net.Uri;
import android.util.Base64;

import com.getcapacitor.Logger;
import androidx.emoji2.text.QueueOrExport;

import app.bridge.AppHelpers;
import app.bridge.AuthenticatedJsonTask;
import app.bridge.CalendarAccountPlugin;
import app.bridge.CalendarWidgetProvider;
import app.bridge.CalendarWidgetsPlugin;
import app.bridge.ImageExportPlugin;
import app.bridge.ManifestCallback;
import app.bridge.ScreenProtection;
import app.bridge.SessionActiveSupplier;
import app.bridge.SignInSession;
import app.bridge.SignInState;
import app.bridge.UpdateException;

import cn.velvevo.calendar.CalendarUpdaterPlugin;

import com.getcapacitor.plugin.SystemBars;

import com.getcapacitor.Bridge;
import core.PluginInvoker;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;

public final class PluginTask implements Runnable
{
    // Selects which task body run() executes.
    public final int mode;
    /**
     * What each slot holds depends on mode; for example, in mode 3 owner is the updater plugin,
     * callback the call, argument the loaded ids and extra the manifest callback.
     */
    public final Object owner;
    public final Object callback;
    public final Object argument;
    public final Object extra;

    /**
     * Fixes mode 3, the update-start path, so these typed arguments cannot be paired with another
     * mode.
     */
    public PluginTask(CalendarUpdaterPlugin updaterPlugin, PluginCall call, String[] ids, ManifestCallback manifestCallback)
    {
        this.mode = 3;
        this.owner = updaterPlugin;
        this.callback = call;
        this.argument = ids;
        this.extra = manifestCallback;
    }

    /**
     * Takes the slots in the order argument, extra, callback, which differs from the next two
     * constructors; swapping arguments here silently changes which slot each mode reads.
     */
    public PluginTask(Object owner, Object argument, Object extra, Object callback, int mode)
    {
        this.mode = mode;
        this.owner = owner;
        this.argument = argument;
        this.extra = extra;
        this.callback = callback;
    }

    public PluginTask(Plugin plugin, Object argument, Object callback, Object extra, int mode)
    {
        this.mode = mode;
        this.owner = plugin;
        this.argument = argument;
        this.callback = callback;
        this.extra = extra;
    }

    /**
     * Stores a String in extra; mode 1 reads extra as the dark value and argument as the light
     * value.
     */
    public PluginTask(Plugin plugin, String extra, Object argument, PluginCall call, int mode)
    {
        this.mode = mode;
        this.owner = plugin;
        this.extra = extra;
        this.argument = argument;
        this.callback = call;
    }

    public void run()
    {
        switch (mode)
        {
        case 0:
            Bridge bridge = (Bridge) owner;
            PluginInvoker invoker = (PluginInvoker) argument;
            String methodName = (String) extra;
            PluginCall pluginCall = (PluginCall) callback;

            try
            {
                // The call is stored in bridge.w under its c only when invoke returns normally and
                // keepAlive is set; a failed invoke stores nothing.
                invoker.invoke(methodName, pluginCall);
                if (pluginCall.keepAlive)
                {
                    bridge.w.put(pluginCall.c, pluginCall);
                }
            }
            catch (PluginInvokeException invokeException)
            {
                Logger.error("Unable to execute plugin method", invokeException);
            }
            catch (PluginRequestException requestException)
            {
                Logger.error("Unable to execute plugin method", requestException);
            }
            catch (Exception exception)
            {
                // Any other exception is logged and rethrown unchecked, so it propagates to
                // whatever thread runs this task.
                Logger.error("Serious error executing plugin", exception);
                throw new RuntimeException(exception);
            }

            return;
        case 1:
            SystemBars systemBars = (SystemBars) owner;
            String dark = (String) extra;
            String light = (String) argument;
            PluginCall call = (PluginCall) callback;

            // dark comes from extra and light from argument, matching the String-extra
            // constructor.
            systemBars.q(dark, light);
            // Resolves with no data once q returns; an exception from q propagates and leaves the
            // call unresolved.
            call.resolve();
            return;
        case 2:
            CalendarAccountPlugin accountPlugin = (CalendarAccountPlugin) owner;
            SignInSession session = (SignInSession) argument;
            Uri authUrl = (Uri) extra;
            List packages = (List) callback;

            // A session that has already ended goes straight to its timeout handling, and no
            // browser is opened.
            if (!session.isActive())
            {
                session.timeoutTask.run();
                return;
            }

            try
            {
                // The supplier lets openUrl keep checking whether the session is still active; a
                // null result is handled the same way as an inactive session.
                String callbackUrl = AppHelpers.openUrl(
                        accountPlugin.a.b,
                        authUrl,
                        packages,
                        new SessionActiveSupplier(session));

                if (callbackUrl == null)
                {
                    session.timeoutTask.run();
                }
                else
                {
                    session.succeed(callbackUrl);
                }
            }
            catch (Exception exception)
            {
                session.fail(
                        "A browser is required to sign in.",
                        "BROWSER_UNAVAILABLE");
            }

            return;
        case 3:
            CalendarUpdaterPlugin updaterPlugin = (CalendarUpdaterPlugin) owner;
            PluginCall updateCall = (PluginCall) callback;
            String[] loadedIds = (String[]) argument;
            ManifestCallback manifestCallback = (ManifestCallback) extra;

            // The origin check runs before any parsing, so an untrusted caller gets
            // UPDATE_ORIGIN_DENIED and no update state is created.
            if (!updaterPlugin.isUrlTrusted())
            {
                updateCall.reject("Only the installed application may update.", "UPDATE_ORIGIN_DENIED", null);
                return;
            }

            try
            {
                // Set of loaded ids for constant-time membership checks; duplicate ids collapse to
                // one key.
                HashMap<String, Boolean> loadedLookup = new HashMap<>();
                for (String loadedId : loadedIds)
                {
                    loadedLookup.put(loadedId, true);
                }

                // The call data must map exactly the loaded ids to UUID versions.
                int groupCount = 0;
                java.util.Iterator<String> groupIds = updateCall.e.keys();
                while (groupIds.hasNext())
                {
                    String groupId = groupIds.next();
                    // Example: with loadedIds ["a","b"], keys {a, c} throw UPDATE_MANIFEST_INVALID
                    // at c, while keys {a} pass the loop but give UPDATE_STALE because groupCount
                    // 1 is not 2.
                    if (!loadedLookup.containsKey(groupId))
                    {
                        throw new UpdateException("UPDATE_MANIFEST_INVALID");
                    }
                    groupCount++;

                    Object version = updateCall.e.opt(groupId);
                    // Versions must be lowercase hex in 8-4-4-4-12 groups; an uppercase UUID or a
                    // non-string value gives UPDATE_STALE.
                    if (!(version instanceof String) ||
                        !((String) version).matches("[0-9a-f]{8}(-[0-9a-f]{4}){3}-[0-9a-f]{12}"))
                    {
                        throw new UpdateException("UPDATE_STALE");
                    }
                }
                // Together with the membership check, equal counts mean every loaded id appears;
                // if loadedIds holds duplicates the counts can never match, because keys are
                // unique.
                if (groupCount != loadedIds.length)
                {
                    throw new UpdateException("UPDATE_STALE");
                }

                SignInState updateState;
                // Checking and claiming activeUpdate under the lock keeps two calls from both
                // starting an update; a cancelled plugin also refuses new updates as UPDATE_BUSY.
                synchronized (updaterPlugin.lock)
                {
                    if (updaterPlugin.cancelled || updaterPlugin.activeUpdate != null)
                    {
                        throw new UpdateException("UPDATE_BUSY");
                    }
                    updateState = new SignInState(updateCall);
                    updaterPlugin.activeUpdate = updateState;
                }

                // After registration, a throwing manifest callback is passed to failUpdate along
                // with the state; the outer catch only handles errors raised before that point.
                try
                {
                    manifestCallback.accept(updateState);
                }
                catch (Exception exception)
                {
                    updaterPlugin.failUpdate(
                            updateState,
                            exception,
                            "UPDATE_MANIFEST_INVALID");
                }
            }
            catch (Exception exception)
            {
                String updateStatus = "Update could not be completed. Please retry.";
                // UpdateException carries its code in detail; any other exception, such as one
                // from reading a call key, is reported as UPDATE_MANIFEST_INVALID.
                String updateError = exception instanceof UpdateException
                        ? ((UpdateException) exception).detail
                        : "UPDATE_MANIFEST_INVALID";
                updateCall.reject(updateStatus, updateError, null);
            }

            return;
        case 4:
            CalendarUpdaterPlugin fetchUpdaterPlugin = (CalendarUpdaterPlugin) owner;
            SignInState fetchUpdateState = (SignInState) argument;
            AuthenticatedJsonTask fetchTask = (AuthenticatedJsonTask) callback;
            String errorDetail = (String) extra;
            try
            {
                // Cancellation is checked before the fetch runs; that exception, a fetch failure,
                // or one from completeUpdate all reach failUpdate with the supplied errorDetail.
                fetchUpdaterPlugin.checkNotCancelled(fetchUpdateState);
                fetchUpdaterPlugin.completeUpdate(fetchUpdateState, fetchTask.run());
            }
            catch (Exception exception)
            {
                fetchUpdaterPlugin.failUpdate(fetchUpdateState, exception, errorDetail);
            }

            return;
        case 5:
            CalendarWidgetsPlugin widgetsPlugin = (CalendarWidgetsPlugin) owner;
            CalendarAccountPlugin accountRef = (CalendarAccountPlugin) argument;
            JsResult widgetData = (JsResult) extra;
            PluginCall widgetCall = (PluginCall) callback;

            try
            {
                // With no account plugin, the snapshot is written directly with 0L as the last
                // argument; otherwise the account plugin attaches entitlements to the data.
                if (accountRef == null)
                {
                    AppHelpers.writeWidgetSnapshot(
                            widgetsPlugin.a.b,
                            widgetData,
                            0L);
                }
                else
                {
                    accountRef.attachEntitlements(widgetData);
                }
                // Widgets are refreshed and the call resolved only after the data step succeeds;
                // only IllegalArgumentException and IOException become a rejection, and other
                // exceptions propagate.
                CalendarWidgetProvider.refreshWidgets(widgetsPlugin.a.b);
                widgetCall.resolve();
            }
            catch (IllegalArgumentException exception)
            {
                widgetCall.reject("无法更新小组件", null, exception);
            }
            catch (IOException exception)
            {
                widgetCall.reject("无法更新小组件", null, exception);
            }

            return;
        case 6:
            ScreenProtection screenProtection = (ScreenProtection) owner;
            Activity targetActivity = (Activity) argument;
            PluginCall targetCall = (PluginCall) callback;
            Boolean enabledSetting = (Boolean) extra;

            // Any of these conditions means there is no usable window, so the call is rejected
            // before the flag is touched.
            if (screenProtection.paused
                    || screenProtection.protectionState == null
                    || screenProtection.window == null
                    || targetActivity.isDestroyed())
            {
                targetCall.reject("The activity window is unavailable.", "PROTECTION_UNAVAILABLE", null);
                return;
            }

            try
            {
                // setEnabled receives the requested setting and the window's current secure flag,
                // and returns the state to apply.
                boolean intendedState = screenProtection.protectionState.setEnabled(
                        enabledSetting,
                        ScreenProtection.isFlagSecure(screenProtection.window));
                ScreenProtection.setFlagSecure(screenProtection.window, intendedState);
                // Reading the flag back confirms the window took it; on a mismatch the call is
                // rejected instead of reporting a state that was not applied.
                if (ScreenProtection.isFlagSecure(screenProtection.window) != intendedState)
                {
                    targetCall.reject("The secure window policy could not be applied.", "PROTECTION_UNAVAILABLE", null);
                }
                else
                {
                    JsResult protectionResult = new JsResult();
                    // enabled comes from the protection state after setEnabled, not from the
                    // requested value; the other three entries are fixed values.
                    protectionResult.put("enabled", screenProtection.protectionState.enabled);
                    protectionResult.put("screenshotBlocked", false);
                    protectionResult.put("recordingBlocked", false);
                    protectionResult.put("appSwitcherMasking", true);
                    targetCall.resolve(protectionResult);
                }
            }
            catch (RuntimeException exception)
            {
                targetCall.reject("The secure window policy could not be applied.", "PROTECTION_UNAVAILABLE", null);
            }

            return;
        default:
            ImageExportPlugin imageExportPlugin = (ImageExportPlugin) owner;
            String imageData = (String) extra;
            QueueOrExport exportFile = (QueueOrExport) argument;
            PluginCall exportCall = (PluginCall) callback;

            try
            {
                // NO_WRAP decoding throws IllegalArgumentException on malformed input, which the
                // catch below reports as EXPORT_FAILED.
                byte[] imageBytes = Base64.decode(imageData, Base64.NO_WRAP);
                // Bytes that decode but are not a valid PNG fail as INVALID_IMAGE, and nothing is
                // written.
                if (!AppHelpers.isValidPng(imageBytes))
                {
                    imageExportPlugin.failExport(exportFile, "INVALID_IMAGE");
                    return;
                }

                // mkdir returns false both when the directory cannot be created and when it
                // already exists, and either case ends as EXPORT_FAILED.
                if (!((File) exportFile.b).mkdir())
                {
                    throw new IOException("Cannot create export directory.");
                }
                // try-with-resources closes the stream even if the write throws.
                try (FileOutputStream stream = new FileOutputStream((File) exportFile.c))
                {
                    stream.write(imageBytes);
                }
                Activity activity = imageExportPlugin.a.b;
                // With no activity, the file has already been written but the export is reported
                // as EXPORT_UNAVAILABLE.
                if (activity == null)
                {
                    imageExportPlugin.failExport(exportFile, "EXPORT_UNAVAILABLE");
                }
                else
                {
                    // The next step runs on the UI thread as mode 7 of PluginStepTask, with the
                    // same export file and call.
                    activity.runOnUiThread(new androidx.emoji2.text.PluginStepTask(imageExportPlugin, exportFile, exportCall, 7));
                }
            }
            catch (Exception exception)
            {
                imageExportPlugin.failExport(exportFile, "EXPORT_FAILED");
            }

            return;
        }
    }
}
