/*
 * JsonTask whose mode picks one account step against the shared CalendarAccountPlugin state:
 * refreshing the session, removing the license, polling a browser sign-in receipt, reporting
 * license status, clearing the session, exchanging a finished sign-in for a session, or describing
 * the device key. Sign-in progress lives in the encrypted "pending" record. The polling mode marks
 * it receiptUnsupported or receiptReady, and the exchange mode reads it to choose a grant type.
 * Errors for the caller are raised as AccountApiException with a code. The status and exchange
 * modes take oauth.lock, so they don't interleave with each other or with AccountOperationTask's
 * pending counter.
 */
package app.bridge;

import android.os.SystemClock;

import app.http.HttpResponse;

import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import org.json.JSONException;
import org.json.JSONObject;

public final class OAuthOperation implements JsonTask {
    public final int mode;
    public final CalendarAccountPlugin oauth;

    public OAuthOperation(CalendarAccountPlugin oauth, int mode) {
        this.oauth = oauth;
        this.mode = mode;
    }

    @Override
    public app.plugin.task.JsResult run() throws IOException, URISyntaxException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, SignatureException, UnrecoverableKeyException, CertificateException, JSONException, AccountApiException {
        switch (mode) {
            case 0: {
                // The reply takes expiresAt from the refreshed session; getLong throws
                // JSONException if that key is missing.
                JSONObject session = oauth.refreshSession();
                app.plugin.task.JsResult result = new app.plugin.task.JsResult();
                result.g("signedIn", true);
                result.d("expiresAt", session.getLong("expiresAt"));
                return result;
            }
            case 1:
                oauth.removeLicense();
                return new app.plugin.task.JsResult();
            case 2: {
                // Polls the server only for a receipt-based sign-in whose outcome is still
                // unknown: no code or error yet, a receipt present, and neither flag set.
                JSONObject pending = oauth.getPendingLogin2();
                if (pending != null && !pending.has("code") && !pending.has("error")
                        && pending.has("receipt") && !pending.optBoolean("receiptUnsupported")
                        && !pending.optBoolean("receiptReady")) {
                    long now = SystemClock.elapsedRealtime();
                    // Two throttles apply. sessionCheckedAt is a back-off deadline set after a
                    // 429, and licenseCheckedAt spaces polls at least 5000 ms apart.
                    // licenseCheckedAt is stamped before the request, so a failing request still
                    // counts.
                    if (now >= oauth.sessionCheckedAt && (oauth.licenseCheckedAt == 0L
                            || now - oauth.licenseCheckedAt >= 5000L)) {
                        oauth.licenseCheckedAt = now;
                        HttpResponse response = oauth.sendRequest(
                                "https://api.calendar.example/oauth/login-result",
                                "POST",
                                CalendarAccountPlugin.buildAuthorizeQuery(pending).getBytes(StandardCharsets.UTF_8),
                                "application/x-www-form-urlencoded",
                                null,
                                3000,
                                5000
                        );
                        int status = response.statusCode;
                        // These statuses mark the endpoint as absent. The flag is persisted, so
                        // later calls skip polling and mode 5 no longer offers the receipt grant.
                        if (status == 404 || status == 405 || status == 501) {
                            pending.put("receiptUnsupported", true);
                            oauth.writeEncrypted("pending", pending);
                        } else {
                            Object body = response.body;
                            JSONObject json = body instanceof JSONObject ? (JSONObject) body : null;
                            // A 429 blocks polling until 60000 ms of elapsedRealtime have passed.
                            if (status == 429) {
                                oauth.sessionCheckedAt =
                                        SystemClock.elapsedRealtime() + 60000L;
                                throw new AccountApiException(
                                    "Please wait before checking sign-in again.",
                                    "RATE_LIMITED"
                                );
                            }
                            // An unrecognised receipt leaves the record as it is and falls through
                            // to report the current state.
                            if (status == 400 && json != null
                                    && "INVALID_LOGIN_RECEIPT".equals(json.optString("code"))) {
                                // Leave the pending login unchanged.
                            } else if (status == 400 && json != null
                                    && "LOGIN_EXPIRED".equals(json.optString("code"))) {
                                oauth.removeStored("pending");
                                throw new AccountApiException(
                                    "Sign-in expired. Please start again.",
                                    "LOGIN_EXPIRED"
                                );
                            } else if (status == 200 && json != null) {
                                // A 200 body must be either supported false, or supported true
                                // with a boolean ready. With ready false the record stays
                                // unchanged and a later poll asks again; any other shape is
                                // INVALID_RESPONSE.
                                if (Boolean.FALSE.equals(json.opt("supported"))) {
                                    pending.put("receiptUnsupported", true);
                                    oauth.writeEncrypted("pending", pending);
                                } else if (Boolean.TRUE.equals(json.opt("supported"))
                                        && json.opt("ready") instanceof Boolean) {
                                    if (Boolean.TRUE.equals(json.opt("ready"))) {
                                        pending.put("receiptReady", true);
                                        oauth.writeEncrypted("pending", pending);
                                    }
                                } else {
                                    throw new AccountApiException(
                                        "Invalid browser sign-in result.",
                                        "INVALID_RESPONSE"
                                    );
                                }
                            } else {
                                throw new AccountApiException(
                                    "Unable to check browser sign-in.",
                                    "SERVICE_UNAVAILABLE"
                                );
                            }
                        }
                    }
                }
                // ready is true once a callback code or error has arrived, or the receipt was
                // confirmed; pending on its own means the sign-in is still in progress.
                app.plugin.task.JsResult result = new app.plugin.task.JsResult();
                result.g("pending", pending != null);
                result.g("ready", pending != null
                        && (pending.has("code") || pending.has("error")
                        || pending.optBoolean("receiptReady")));
                return result;
            }
            case 3:
                // While AccountOperationTask has counted calls in flight, the status is
                // AUTHORIZATION_PENDING and the license is not read.
                synchronized (oauth.lock) {
                    if (oauth.pendingAuthorizations > 0) {
                        return CalendarAccountPlugin.unavailableStatus("AUTHORIZATION_PENDING");
                    }
                    try {
                        return oauth.getValidLicense().toJsResult();
                    } catch (AccountApiException error) {
                        // A license that fails validation is removed and its error code becomes
                        // the unavailable reason; other exceptions propagate to the caller.
                        oauth.removeLicense();
                        return CalendarAccountPlugin.unavailableStatus(error.errorCode);
                    }
                }
            case 4:
                oauth.clearSession2();
                return new app.plugin.task.JsResult();
            case 5: {
                JSONObject pending = oauth.getPendingLogin2();
                // Exchanges a finished sign-in: a missing record means LOGIN_EXPIRED, and a
                // recorded error clears the record and gives LOGIN_CANCELLED.
                if (pending == null) {
                    throw new AccountApiException(
                        "Sign-in expired. Please start again.",
                        "LOGIN_EXPIRED"
                    );
                }
                if (pending.has("error")) {
                    oauth.removeStored("pending");
                    throw new AccountApiException(
                        "Sign-in was declined or cancelled.",
                        "LOGIN_CANCELLED"
                    );
                }
                String body;
                // A callback code takes priority and is sent with the stored verifier. The receipt
                // grant is used only when the receipt was confirmed and not marked unsupported.
                // Otherwise LOGIN_PENDING is thrown and the record is kept, so the call can be
                // repeated.
                if (pending.has("code")) {
                    body = "grant_type=authorization_code&client_id="
                            + URLEncoder.encode("YOUR_CLIENT_ID", "UTF-8")
                            + "&redirect_uri="
                            + URLEncoder.encode("com.example.calendar:/oauth2redirect", "UTF-8")
                            + "&code="
                            + URLEncoder.encode(pending.getString("code"), "UTF-8")
                            + "&code_verifier="
                            + URLEncoder.encode(pending.getString("verifier"), "UTF-8");
                } else if (pending.has("receipt") && pending.optBoolean("receiptReady")
                        && !pending.optBoolean("receiptUnsupported")) {
                    body = "grant_type="
                            + URLEncoder.encode("urn:example:params:oauth:grant-type:login_receipt", "UTF-8")
                            + "&" + CalendarAccountPlugin.buildAuthorizeQuery(pending);
                } else {
                    throw new AccountApiException(
                        "Waiting for the browser sign-in callback.",
                        "LOGIN_PENDING"
                    );
                }
                // Both grant bodies end with the device name.
                body += "&device_name="
                        + URLEncoder.encode(CalendarAccountPlugin.deviceName(), "UTF-8");
                JSONObject session;
                try {
                    session = oauth.requestToken(body);
                } catch (AccountApiException error) {
                    // The pending record is dropped only when the error says a fresh sign-in is
                    // needed; other failures keep it so the exchange can be retried.
                    if (error.requiresLogin) {
                        oauth.removeStored("pending");
                    }
                    throw error;
                }
                // Under the lock the old license is removed, the new session stored and the
                // pending record cleared together, so the status mode, which holds the same lock,
                // sees either the old state or the new one.
                synchronized (oauth.lock) {
                    oauth.removeLicense();
                    oauth.writeEncrypted("session", session);
                    oauth.removeStored("pending");
                }
                app.plugin.task.JsResult result = new app.plugin.task.JsResult();
                result.g("signedIn", true);
                result.d("expiresAt", session.getLong("expiresAt"));
                return result;
            }
            default: {
                // Describes the device key with its JWK, its thumbprint value and the device name.
                app.plugin.task.JsResult result = new app.plugin.task.JsResult();
                result.e("jwk", oauth.getDeviceJwk());
                result.f("jkt", oauth.getDeviceThumbprintValue());
                result.f("name", CalendarAccountPlugin.deviceName());
                return result;
            }
        }
    }
}
