/*
 * A Runnable that packs a kind code with two operands, and run() switches on that code to do one
 * job: attach a back-dispatcher observer, run a task and then advance a serial executor, evaluate
 * a script in a WebView, drain queued bridge messages into one script, apply a typeface, start a
 * PKCE sign-in, accept an OAuth redirect, cancel an in-flight update, or refresh widgets and
 * finish a broadcast. The first operand is always cast to the object acted on and the second to
 * its input, so a kind paired with the wrong operands fails with ClassCastException only when
 * run() executes.
 */
package androidx.activity;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.graphics.Typeface;
import android.net.Uri;
import android.webkit.WebView;

import app.bridge.AccountApiException;
import app.bridge.AppHelpers;
import app.bridge.CalendarAccountPlugin;
import app.bridge.CalendarWidgetProvider;
import app.bridge.CodecUtils;
import app.bridge.SignInSession;
import app.bridge.SignInState;
import app.bridge.UpdateException;

import cn.velvevo.calendar.CalendarUpdaterPlugin;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import messages.MessageResult;
import messages.QueuedMessage;

import org.json.JSONObject;

import app.plugin.task.PluginCall;
import app.plugin.task.JsResult;
import app.plugin.task.PluginTask;

import webbridge.CapacitorEvalBridgeMode;

import tasks.SerialExecutor;

import ui.typeface.TypefaceApplier;

/** Runs one of several deferred tasks selected by {@code b}; {@code c} and {@code d} hold its inputs. */
public final class DeferredTask implements Runnable {
    /**
     * Kinds 0 to 7 have their own case; any other value, negative ones included, falls to the
     * widget refresh.
     */
    public final int b;
    /**
     * Cast in run() to the receiver of the work: activity, executor, WebView, plugin or context.
     */
    public final Object c;
    /**
     * Cast in run() to the input of the work; only the default kind checks it for null.
     */
    public final Object d;

    /**
     * Parameter order is target, argument, kind, which differs from the field order b, c, d.
     */
    public DeferredTask(Object target, Object argument, int kind) {
        this.b = kind;
        this.c = target;
        this.d = argument;
    }

    @Override
    public final void run() {
        switch (this.b) {
            case 0:
                ComponentActivity component = (ComponentActivity) this.c;
                OnBackPressedDispatcher dispatcher = (OnBackPressedDispatcher) this.d;
                // A new BackDispatcherObserver is built on every run, so each execution hands b its own object.
                component.b.a(new BackDispatcherObserver(dispatcher, component));
                return;
            case 1:
                SerialExecutor executor = (SerialExecutor) this.c;
                Runnable runnable = (Runnable) this.d;
                // getClass() here only forces a NullPointerException on a null executor before the
                // task runs.
                executor.getClass();
                // scheduleNext sits in finally, so the next queued task starts even when this one
                // throws; the exception still propagates to the caller.
                try {
                    runnable.run();
                    return;
                } finally {
                    executor.scheduleNext();
                }
            case 2:
                ((WebView) this.c).evaluateJavascript((String) this.d, null);
                return;
            case 3:
                CapacitorEvalBridgeMode jsEvaluator = (CapacitorEvalBridgeMode) this.c;
                androidx.emoji2.text.QueueOrExport messageQueue = (androidx.emoji2.text.QueueOrExport) this.d;
                jsEvaluator.getClass();
                String string = null;
                // The queue stays locked while messages are measured and removed, so producers
                // cannot change it in between; the script itself is evaluated after the lock is
                // released.
                synchronized (messageQueue) {
                    // An empty queue leaves string null, and nothing is evaluated.
                    if (((LinkedList) messageQueue.a).size() != 0) {
                        int totalLength = 0;
                        boolean sendAll = false;
                        int count = 0;
                        Iterator it = ((LinkedList) messageQueue.a).iterator();
                        // Take as many queued messages as fit into one payload of at most 16 MiB.
                        while (true) {
                            if (!it.hasNext()) {
                                break;
                            }
                            QueuedMessage message = (QueuedMessage) it.next();
                            String payload = message.payload;
                            MessageResult messageResult = message.result;
                            int length;
                            // Estimate per message: payload plus one, and with a result also the
                            // status digits, three separator characters and a result length set by
                            // type. Example: status 1, a 10-character payload and a type 4 result
                            // give 1+3+10+1+1 = 16.
                            if (messageResult == null) {
                                length = payload.length() + 1;
                            } else {
                                int resultLength;
                                length = String.valueOf(messageResult.status).length() + 3 + payload.length() + 1;
                                switch (messageResult.messageType) {
                                    case 1:
                                        resultLength = messageResult.stringMessage.length() + 1;
                                        break;
                                    case 2:
                                    default:
                                        resultLength = messageResult.encodedMessage().length();
                                        break;
                                    case 3:
                                    case 6:
                                    case 7:
                                        resultLength = messageResult.encodedMessage().length() + 1;
                                        break;
                                    case 4:
                                    case 5:
                                        resultLength = 1;
                                        break;
                                    case 8:
                                        throw null;
                                }
                                length += resultLength;
                            }
                            // Each message is charged 50 extra characters, so the 16-character
                            // example costs 66.
                            int messageSize = length + 50;
                            // The count > 0 test always admits the first message, even one over
                            // 16777216 characters, so every drain of a non-empty queue removes at
                            // least one message.
                            if (count > 0 && totalLength + messageSize > 16777216) {
                                break;
                            }
                            totalLength += messageSize;
                            count++;
                        }
                        // sendAll is true only when the whole queue fits in this batch.
                        if (count == ((LinkedList) messageQueue.a).size()) {
                            sendAll = true;
                        }
                        // When messages remain, 100 extra characters are reserved for the polling
                        // call appended below; the capacity is only a sizing hint.
                        StringBuilder sb = new StringBuilder((sendAll ? 0 : 100) + totalLength);
                        for (int index = 0; index < count; index++) {
                            QueuedMessage queued = (QueuedMessage) ((LinkedList) messageQueue.a).removeFirst();
                            // Wrapping each message in try/finally lets later messages run even if
                            // an earlier one throws. With three messages all sent the script is
                            // try{m1}finally{try{m2}finally{m3}}.
                            if (!sendAll || index + 1 != count) {
                                sb.append("try{");
                                queued.encodeTo(sb);
                                sb.append("}finally{");
                            } else {
                                queued.encodeTo(sb);
                            }
                        }
                        // When messages remain, the innermost finally schedules a zero-delay poll
                        // so the page asks for the next batch; two of three messages give
                        // try{m1}finally{try{m2}finally{poll}}.
                        if (!sendAll) {
                            sb.append("window.setTimeout(function(){cordova.require('cordova/plugin/android/polling').pollOnce();},0);");
                        }
                        // Close every opened finally block; when all messages are sent the last one was not wrapped.
                        for (int index = sendAll ? 1 : 0; index < count; index++) {
                            sb.append('}');
                        }
                        string = sb.toString();
                    }
                }
                // Evaluation happens outside the synchronized block.
                if (string != null) {
                    jsEvaluator.webView.evaluateJavascript(string, null);
                    return;
                }
                return;
            case 4:
                ((TypefaceApplier) this.c).applyTypeface((Typeface) this.d);
                return;
            case 5:
                CalendarAccountPlugin calendarAccountPlugin = (CalendarAccountPlugin) this.c;
                SignInSession signInSession = (SignInSession) this.d;
                // AccountApiException failures keep their message and code; any other exception is
                // reported as ACCOUNT_UNAVAILABLE with a generic message.
                try {
                    // A session that is no longer active runs its timeout task instead of starting
                    // sign-in.
                    if (!signInSession.isActive()) {
                        signInSession.timeoutTask.run();
                        return;
                    }
                    PluginCall call = signInSession.request;
                    // The issuer parameter defaults to the configured service, so calls without it
                    // pass; any other value is rejected with INVALID_ISSUER.
                    if (!"https://api.accounts.example".equals(call.getString("issuer", "https://api.accounts.example"))) {
                        throw new AccountApiException("Only the configured account service is permitted.", "INVALID_ISSUER");
                    }
                    String screen = call.getString("screen", "login");
                    char[] alphabet = CodecUtils.ALPHABET;
                    // screen defaults to login and must be login or register.
                    if (!"login".equals(screen) && !"register".equals(screen)) {
                        throw new AccountApiException("Unsupported account screen.", "INVALID_SCREEN");
                    }
                    // Three separate 32-byte random values are drawn and base64url-encoded: state,
                    // the PKCE verifier, and a receipt whose hash goes out as
                    // login_receipt_challenge.
                    byte[] stateBytes = new byte[32];
                    calendarAccountPlugin.random.nextBytes(stateBytes);
                    String state = CodecUtils.base64UrlEncode(stateBytes);
                    byte[] verifierBytes = new byte[32];
                    calendarAccountPlugin.random.nextBytes(verifierBytes);
                    String verifier = CodecUtils.base64UrlEncode(verifierBytes);
                    byte[] receiptBytes = new byte[32];
                    calendarAccountPlugin.random.nextBytes(receiptBytes);
                    String receipt = CodecUtils.base64UrlEncode(receiptBytes);
                    signInSession.state = state;
                    // Activity is checked again after the values are made, so a session that ended
                    // meanwhile stores no pending login.
                    if (!signInSession.isActive()) {
                        signInSession.timeoutTask.run();
                        return;
                    }
                    // The raw verifier and receipt are kept only in the encrypted pending record;
                    // the URL carries their SHA-256 hashes.
                    calendarAccountPlugin.writeEncrypted("pending", new JSONObject().put("state", state).put("verifier", verifier).put("receipt", receipt).put("createdAt", System.currentTimeMillis()).put("issuer", "https://api.accounts.example").put("screen", screen));
                    calendarAccountPlugin.licenseCheckedAt = 0L;
                    calendarAccountPlugin.sessionCheckedAt = 0L;
                    // S256 tells the server that code_challenge is the SHA-256 of the verifier,
                    // and dpop_jkt carries the device key thumbprint.
                    Uri authorizeUri = Uri.parse("https://api.accounts.example/oauth/authorize").buildUpon().appendQueryParameter("response_type", "code").appendQueryParameter("client_id", "YOUR_CLIENT_ID").appendQueryParameter("redirect_uri", "com.example.calendar:/oauth2redirect").appendQueryParameter("scope", "account").appendQueryParameter("state", state).appendQueryParameter("code_challenge", CodecUtils.sha256Base64(verifier)).appendQueryParameter("code_challenge_method", "S256").appendQueryParameter("dpop_jkt", calendarAccountPlugin.getDeviceThumbprintValue()).appendQueryParameter("login_receipt_challenge", CodecUtils.sha256Base64(receipt)).appendQueryParameter("device_name", CalendarAccountPlugin.deviceName()).appendQueryParameter("screen", screen).build();
                    List customTabPackages = AppHelpers.getCustomTabPackages(calendarAccountPlugin.a.b);
                    // Opening the sign-in page is posted to the UI thread as a PluginTask with
                    // selector 2, carrying the session, URI and custom-tab package list.
                    calendarAccountPlugin.a.b.runOnUiThread(new PluginTask((Object) calendarAccountPlugin, (Object) signInSession, (Object) authorizeUri, (Object) customTabPackages, 2));
                    return;
                } catch (AccountApiException e) {
                    signInSession.fail(e.getMessage(), e.errorCode);
                    return;
                } catch (Exception ignored) {
                    signInSession.fail("Unable to start secure sign-in.", "ACCOUNT_UNAVAILABLE");
                    return;
                }
            case 6:
                CalendarAccountPlugin callbackPlugin = (CalendarAccountPlugin) this.c;
                Uri callbackUri = (Uri) this.d;
                try {
                    // The redirect is dropped silently unless a pending login exists with no code
                    // or error yet, the Uri has exactly one state equal to the stored one by
                    // constant-time comparison, and at most one iss that, if present, matches the
                    // configured issuer; once a code or error is stored, later redirects with the
                    // same state are ignored.
                    JSONObject pendingLogin = callbackPlugin.getPendingLogin2();
                    if (pendingLogin == null || pendingLogin.has("code") || pendingLogin.has("error") || callbackUri.getQueryParameters("state").size() != 1 || !CodecUtils.constantTimeEquals(callbackUri.getQueryParameter("state"), pendingLogin.getString("state")) || callbackUri.getQueryParameters("iss").size() > 1 || (callbackUri.getQueryParameter("iss") != null && !"https://api.accounts.example".equals(callbackUri.getQueryParameter("iss")))) {
                        return;
                    }
                    String code = callbackUri.getQueryParameter("code");
                    String error = callbackUri.getQueryParameter("error");
                    // Exactly one of code and error must be present.
                    if ((code == null) != (error == null)) {
                        if (code != null) {
                            // A code must be single, nonempty and at most 2048 characters; an
                            // error must be single, nonempty and at most 128. Failing either check
                            // drops the redirect.
                            if (callbackUri.getQueryParameters("code").size() != 1 || code.isEmpty() || code.length() > 2048) {
                                return;
                            }
                            pendingLogin.put("code", code);
                        } else if (callbackUri.getQueryParameters("error").size() != 1 || error.isEmpty() || error.length() > 128) {
                            return;
                        } else {
                            // The server's error text is not stored; a fixed message replaces it.
                            pendingLogin.put("error", "Sign-in was declined or cancelled.");
                        }
                        // The record is written back before listeners are notified, and the event
                        // carries only ready=true while the code or error stays in the stored
                        // record.
                        callbackPlugin.writeEncrypted("pending", pendingLogin);
                        JsResult result = new JsResult();
                        result.put("ready", true);
                        callbackPlugin.notifyListeners("oauthCallback", result, true);
                        return;
                    }
                    return;
                } catch (Exception ignored) {
                    return;
                }
            case 7:
                CalendarUpdaterPlugin calendarUpdaterPlugin = (CalendarUpdaterPlugin) this.c;
                PluginCall updateCall = (PluginCall) this.d;
                HashMap approvals = CalendarUpdaterPlugin.approvals;
                // Callers failing the trust check are rejected with UPDATE_ORIGIN_DENIED before
                // any state changes.
                if (!calendarUpdaterPlugin.isUrlTrusted()) {
                    updateCall.reject("Only the installed application may update.", "UPDATE_ORIGIN_DENIED", null);
                    return;
                }
                SignInState updateAttempt;
                HttpURLConnection connection;
                Dialog dialog;
                // Under the lock the active attempt is marked cancelled, its connection captured,
                // the pending update cleared and the staged download released; disconnecting and
                // dismissing the dialog wait until the lock is released.
                synchronized (calendarUpdaterPlugin.lock) {
                    updateAttempt = calendarUpdaterPlugin.activeUpdate;
                    if (updateAttempt != null) {
                        updateAttempt.cancelled = true;
                    }
                    connection = updateAttempt == null ? null : updateAttempt.connection;
                    calendarUpdaterPlugin.pendingUpdate = null;
                    calendarUpdaterPlugin.releaseStagedDownload();
                }
                if (connection != null) {
                    connection.disconnect();
                }
                if (updateAttempt != null && (dialog = updateAttempt.dialog) != null) {
                    dialog.dismiss();
                }
                // An attempt that already finished loading is left alone; otherwise failUpdate
                // records UPDATE_CANCELLED for it.
                if (updateAttempt != null && !updateAttempt.loaded) {
                    calendarUpdaterPlugin.failUpdate(updateAttempt, new UpdateException("UPDATE_CANCELLED"), "UPDATE_CANCELLED");
                }
                // The call resolves with cancelled=true even when no update was active.
                JsResult cancelledResult = new JsResult();
                cancelledResult.put("cancelled", true);
                updateCall.resolve(cancelledResult);
                return;
            default:
                Context context = (Context) this.c;
                BroadcastReceiver.PendingResult pendingResult = (BroadcastReceiver.PendingResult) this.d;
                // finish() runs in finally, so the broadcast's pending result is released even if
                // the refresh throws; a null result skips finishing.
                try {
                    CalendarWidgetProvider.refreshWidgets(context);
                    return;
                } finally {
                    if (pendingResult != null) {
                        pendingResult.finish();
                    }
                }
        }
    }
}
