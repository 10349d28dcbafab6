/*
 * Bridges sign-in and offline-license handling between the app's web layer and the account
 * service: it accepts the OAuth redirect intent, dispatches each plugin method to a task object,
 * and obtains and refreshes DPoP-bound tokens over HTTPS with a proof signed by a device key held
 * in the Android Keystore. Session, license, pending-login and clock state live in
 * SharedPreferences as AES-GCM envelopes keyed by a separate Keystore key. getValidLicense ties
 * these together: it needs the session's subject, a clock that has not moved backward, and an
 * RSA-signed license bound to the same device key thumbprint and subject. Mutable fields are
 * shared across threads and guarded by lock, and k must run first because prefs stays null until
 * then.
 */
package app.bridge;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import app.http.HttpResponse;
import app.plugin.annotation.PluginAnnotation;
import app.plugin.task.JsResult;
import app.plugin.task.Plugin;
import app.plugin.task.PluginCall;
import app.plugin.task.PluginMethod;
import com.getcapacitor.Bridge;

@PluginAnnotation(name = "CalendarAccount")
public class CalendarAccountPlugin extends Plugin {

  /**
   * Name of the preferences file that holds the "session", "license", "pending" and "clock"
   * entries, each read back through readEncrypted as a versioned encrypted envelope.
   */
  private static final String PREFS = "calendar.account.encrypted.v1";

  /**
   * Keystore alias of the AES-256 key that getOrCreateStorageKey creates on first use and that
   * writeEncrypted and readEncrypted use for every stored value.
   */
  private static final String KEY_ALIAS = "calendar.account.storage.v1";

  /**
   * Keystore alias of the P-256 key pair whose public half forms the JWK and thumbprint that
   * sessions and licenses are bound to, and whose private half signs each DPoP proof.
   */
  private static final String DEVICE_ALIAS = "calendar.account.device.v1";

  /**
   * The only origin allowed for requests: validateServiceUrl requires this prefix followed by "/",
   * licenses must carry it as "iss", and openAdmin rejects any other issuer.
   */
  private static final String ISSUER = "https://api.calendar.example";

  /**
   * Sent as client_id in token and authorize requests and required as the license "aud" claim.
   */
  private static final String CLIENT_ID = "YOUR_CLIENT_ID";

  /**
   * Tolerance for trustedClockMillis: the wall clock may fall up to one minute behind the highest
   * time already seen before it counts as rolled back.
   */
  private static final long CLOCK_SKEW_MS = 60 * 1000;
  /**
   * Single worker thread, so redirect tasks queued by f run one at a time in arrival order.
   */
  public final java.util.concurrent.ExecutorService executor = java.util.concurrent.Executors.newSingleThreadExecutor();
  public final Handler mainHandler = new Handler(Looper.getMainLooper());

  /**
   * Holds one SignInSession reference that threads can set or take atomically without holding
   * lock.
   */
  public final AtomicReference<SignInSession> pendingResult = new AtomicReference<>();

  public final SecureRandom random = new SecureRandom();
  /**
   * Monitor for the mutable fields below and for preference writes; Java monitors are reentrant,
   * so methods such as refreshSession can call writeEncrypted or clearSession2 while already
   * holding it.
   */
  public final Object lock = new Object();

  public SharedPreferences prefs;
  /**
   * While above zero, refreshSession and getValidLicense refuse with AUTHORIZATION_PENDING;
   * decrementPending lowers it under lock.
   */
  public int pendingAuthorizations;
  /**
   * Set by clearSession2 and cleared only after a new session commits, so refreshSession and
   * requireSubject fail fast with LOGIN_REQUIRED in between.
   */
  public boolean signedOut;
  /**
   * True while a clear has not been confirmed as committed; getValidLicense refuses every license
   * with STORAGE_ERROR while it is set.
   */
  public boolean storageFailed;
  /**
   * Loaded from the asset on the first successful verifyLicense and reused afterwards; it stays
   * null after a failed load, so the next call tries again.
   */
  public RSAPublicKey licensePublicKey;
  /**
   * Highest millisecond time trustedClockMillis has returned, persisted under "clock" so a restart
   * cannot lower it.
   */
  public long maximumWallClock;
  /**
   * Wall-clock and elapsed-realtime readings captured together on the first clock call; elapsed
   * realtime since realtimeBase is added to wallClockBase to push the estimate forward.
   */
  public long wallClockBase;
  public long realtimeBase;
  public long licenseCheckedAt;
  public long sessionCheckedAt;
  public boolean clockInitialized;
  /**
   * Value of maximumWallClock at its last write, used to limit clock writes to one per 1000 ms of
   * advance.
   */
  public long lastPersistedClock;
  /**
   * The subject is valid only while the raw "session" string in prefs equals cachedSessionJson;
   * any difference makes requireSubject decrypt again.
   */
  public String accountSubject;
  public String cachedSessionJson;
  /**
   * cachedLicense is reused only while the raw "license" string in prefs equals cachedLicenseJson,
   * so any rewrite of the entry forces a new verification.
   */
  public LicenseInfo cachedLicense;
  public String cachedLicenseJson;
  /**
   * Computed once by getDeviceThumbprintValue and then returned as is.
   */
  public String deviceThumbprint;

  /**
   * Opens the preference store and then runs the redirect check on the intent the activity was
   * started with, so a redirect that cold-starts the app is handled too.
   */
  @Override
  public final void k() {
    // Every other path in this class that touches prefs depends on this assignment.
    prefs = a.b.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    f(a.b.getIntent());
  }

  @Override
  public final void f(Intent intent) {
    if (intent == null || intent.getData() == null) return;

    Uri data = intent.getData();
    if (!"com.example.calendar".equals(data.getScheme())) return;
    if (!"/oauth2redirect".equals(data.getPath())) return;
    // isHierarchical rejects opaque forms such as "com.example.calendar:oauth2redirect", and the
    // authority check rejects the double-slash form, leaving only the redirect_uri that
    // buildAuthorizeQuery sends.
    if (data.getEncodedAuthority() != null || data.getFragment() != null || !data.isHierarchical()) return;

    // The URI is handed off the calling thread to the single executor as a DeferredTask with this
    // plugin and selector 6.
    executor.execute(new androidx.activity.DeferredTask(this, data, 6));
  }

  /**
   * Hands the call straight to AccountActionTask with selector 1; unlike openAdmin, it checks no
   * arguments first.
   */
  @PluginMethod
  public void beginLogin(PluginCall call) {
    a.b.runOnUiThread(new AccountActionTask(this, call, 1));
  }

  @PluginMethod
  public void openAdmin(PluginCall call) {
    // A missing "issuer" defaults to ISSUER and so passes; any other value is rejected with
    // INVALID_ISSUER before a task is created.
    String issuer = call.getString("issuer", ISSUER);
    if (!ISSUER.equals(issuer)) {
      call.reject("Only the configured account service is permitted.", "INVALID_ISSUER", null);
      return;
    }
    a.b.runOnUiThread(new AccountActionTask(this, call, 0));
  }

  /**
   * Each call below wraps an OAuthOperation or AccountApiTask with a selector number and routes it
   * through respond; only storeLicense, clearSession and clearLicense pass true as respond's third
   * argument.
   */
  @PluginMethod
  public void completeLogin(PluginCall call) {
    respond(call, new OAuthOperation(this, 5), false);
  }

  @PluginMethod
  public void getPendingLogin(PluginCall call) {
    respond(call, new OAuthOperation(this, 2), false);
  }

  @PluginMethod
  public void getDevice(PluginCall call) {
    respond(call, new OAuthOperation(this, 6), false);
  }

  @PluginMethod
  public void storeLicense(PluginCall call) {
    respond(call, new AccountApiTask(this, call, 0), true);
  }

  @PluginMethod
  public void getEntitlements(PluginCall call) {
    respond(call, new OAuthOperation(this, 3), false);
  }

  @PluginMethod
  public void getAccessToken(PluginCall call) {
    respond(call, new OAuthOperation(this, 0), false);
  }

  @PluginMethod
  public void signProof(PluginCall call) {
    respond(call, new AccountApiTask(this, call, 1), false);
  }

  @PluginMethod
  public void request(PluginCall call) {
    respond(call, new AccountApiTask(this, call, 2), false);
  }

  @PluginMethod
  public void clearSession(PluginCall call) {
    respond(call, new OAuthOperation(this, 4), true);
  }

  @PluginMethod
  public void clearLicense(PluginCall call) {
    respond(call, new OAuthOperation(this, 1), true);
  }

  /**
   * Builds the status for a missing or unusable license: valid false, an empty feature list, the
   * given reason and expiresAt 0; it touches no instance state.
   */
  public static JsResult unavailableStatus(String reason) {
    JsResult status = new JsResult();
    status.putBoolean("valid", false);
    status.putArray("features", new JSONArray());
    status.putString("reason", reason);
    status.putInt("expiresAt", 0);
    return status;
  }

  /**
   * Needs "state", "receipt" and "verifier" in login, or getString throws JSONException; every
   * value is UTF-8 URL-encoded, and redirect_uri matches the only form f accepts.
   */
  public static String buildAuthorizeQuery(JSONObject login) throws UnsupportedEncodingException, JSONException {
    return "client_id=" + URLEncoder.encode(CLIENT_ID, "UTF-8") + "&redirect_uri="

        + URLEncoder.encode("com.example.calendar:/oauth2redirect", "UTF-8")

        + "&state=" + URLEncoder.encode(login.getString("state"), "UTF-8") + "&receipt="

        + URLEncoder.encode(login.getString("receipt"), "UTF-8") + "&code_verifier="

        + URLEncoder.encode(login.getString("verifier"), "UTF-8");
  }

  /**
   * Wraps the call, the flag and the operation in one AccountOperationTask, so each public method
   * above goes through the same path.
   */
  public final void respond(PluginCall call, JsonTask operation, boolean attachEntitlements) {
    a.b.runOnUiThread(new AccountOperationTask(this, call, attachEntitlements, operation));
  }

  /**
   * Looks at the license only when status has a "sky" key; the snapshot expiry is the license's
   * expiresAt in seconds times 1000 when its enabled flag is set, so 2000 becomes 2000000 ms, and
   * any failure or disabled license leaves 0.
   */
  public final void attachEntitlements(JsResult status) throws IOException {
    synchronized (lock) {

      long cacheExpiry = 0;
      if (status.has("sky")) {
        try {
          LicenseInfo license = getValidLicense();
          cacheExpiry = license.enabled ? license.expiresAt * 1000 : 0;
        } catch (Exception ignored) {
        }
      }

      // Writing under lock keeps the snapshot consistent with the license state read just above.
      AppHelpers.writeWidgetSnapshot(a.b, status, cacheExpiry);
    }
  }

  public static boolean isSameOriginRequest(Bridge bridge) {
    try {
      if (bridge.config.serverUrl != null) return false;
      String current = bridge.k.getUrl();
      if (current == null) return false;
      URI origin = new URI(current);
      URI target = new URI(bridge.appUrl);
      return ("https".equals(target.getScheme()) || "http".equals(target.getScheme()))
          && target.getScheme().equals(origin.getScheme())
          && target.getHost().equals(origin.getHost())
          && target.getPort() == origin.getPort()
          && origin.getUserInfo() == null;
    } catch (Exception caught) {
      // A URI without a host makes getHost return null and the equals call throw, which lands here
      // as false.
      return false;
    }
  }

  /**
   * POSTs the form to the token endpoint with a DPoP proof but no access token, allowing 15 s to
   * connect and 20 s to read. On a valid 200 reply it returns a session object with an absolute
   * expiry: an expires_in of 3600 at time T gives expiresAt T + 3600000 ms.
   */
  public final JSONObject requestToken(String form) throws AccountApiException {
    try {
      HttpResponse response = sendRequest(
          ISSUER + "/oauth/token",
          "POST",
          form.getBytes(StandardCharsets.UTF_8),
          "application/x-www-form-urlencoded",

          null,
          15000,
          20000);

      Object body = response.body;
      if (response.statusCode == 200 && body instanceof JSONObject) {
        JSONObject value = (JSONObject) body;
        String accessToken = value.optString("access_token");
        String refreshToken = value.optString("refresh_token");
        Object subject = value.opt("sub");
        long expiresIn = value.optLong("expires_in", 0);
        // The rules: token_type DPoP in any case, both tokens non-empty and at most 8192
        // characters, sub a non-empty String of at most 256 characters, and expires_in from 1 to
        // 86400 seconds; a missing expires_in reads as 0 and fails.
        if (!"DPoP".equalsIgnoreCase(value.optString("token_type"))

            || accessToken.isEmpty()

            || refreshToken.isEmpty()

            || !(subject instanceof String)

            || ((String) subject).isEmpty()

            || ((String) subject).length() > 256

            || accessToken.length() > 8192

            || refreshToken.length() > 8192

            || expiresIn <= 0

            || expiresIn > 86400) {
          throw new AccountApiException("The service returned an invalid token response.", "INVALID_TOKEN_RESPONSE");
        }

        // jkt records the device key thumbprint at issue time, so refreshSession and
        // requireSubject can reject a session that belongs to another key.
        return new JSONObject()
            .put("accessToken", accessToken)
            .put("refreshToken", refreshToken)
            .put("expiresAt", System.currentTimeMillis() + expiresIn * 1000)
            .put("jkt", getDeviceThumbprintValue())
            .put("sub", subject);
      }

      // 400, 401 and 403 count as terminal and set the exception's third argument; other statuses
      // such as 500 get the retry message and SERVICE_UNAVAILABLE.
      boolean terminal = response.statusCode == 400 || response.statusCode == 401 || response.statusCode == 403;
      JSONObject errorBody = body instanceof JSONObject ? (JSONObject) body : null;
      String code = null;
      if (errorBody != null) {
        Object errorCode = errorBody.opt("code");
        Object oauthError = errorBody.opt("error");
        // The server's "code" wins over the OAuth "error" field; a value that
        // normalizeSupportedReason maps to null falls through, and when neither field yields a
        // code the default depends on terminal.
        code = CodecUtils.normalizeSupportedReason(errorCode);
        if (code == null) code = CodecUtils.normalizeSupportedReason(oauthError);
      }
      throw new AccountApiException(

          terminal ? "Sign-in expired or was revoked. Please sign in again." : "The account service could not complete sign-in.",

          code != null ? code : (terminal ? "LOGIN_REQUIRED" : "SERVICE_UNAVAILABLE"),

          terminal);

    } catch (Exception caught) {
      // Checked exceptions, including AccountApiException, propagate unchanged without being declared.
      throw sneakyThrow(caught);
    }
  }

  /**
   * Fails fast on the flags, then needs a stored session whose jkt matches this device or wipes
   * everything. A session with a sub and more than 30 s left is returned as stored, so expiresAt =
   * now + 45000 is reused while now + 20000 triggers a refresh; a session without sub is always
   * refreshed.
   */
  public final JSONObject refreshSession() throws UnsupportedEncodingException, JSONException, AccountApiException {
    synchronized (lock) {
      // The flags are read under lock, but the lock is released before the network call so other
      // users of lock are not blocked during the request.
      if (signedOut) throw new AccountApiException("Please sign in.", "LOGIN_REQUIRED");
      if (pendingAuthorizations > 0) throw new AccountApiException("Authorization is changing.", "AUTHORIZATION_PENDING");
    }

    JSONObject stored = readEncrypted("session");
    if (stored == null || !getDeviceThumbprintValue().equals(stored.optString("jkt"))) {
      clearSession2();
      throw new AccountApiException("Please sign in.", "LOGIN_REQUIRED");
    }

    String accountId = stored.optString("sub", "");
    if (!accountId.isEmpty() && stored.optLong("expiresAt", 0) > System.currentTimeMillis() + 30000) {
      return stored;
    }

    String refreshToken = stored.getString("refreshToken");
    try {
      JSONObject refreshed = requestToken(
          "grant_type=refresh_token&client_id="

              + URLEncoder.encode(CLIENT_ID, "UTF-8")

              + "&refresh_token="

              + URLEncoder.encode(refreshToken, "UTF-8"));

      // The refresh token must rotate; a reply that returns the same token is treated as invalid.
      if (CodecUtils.constantTimeEquals(refreshToken, refreshed.getString("refreshToken"))) {
        throw new AccountApiException("The service did not rotate the refresh token.", "INVALID_TOKEN_RESPONSE");
      }

      synchronized (lock) {
        // If the old session had a subject, the refreshed one must match it or the whole session
        // is wiped; a session that had no subject takes the new one.
        if (!accountId.isEmpty() && !CodecUtils.constantTimeEquals(accountId, refreshed.getString("sub"))) {
          clearSession2();
          throw new AccountApiException("The refreshed account does not match the active session.", "ACCOUNT_MISMATCH");
        }
        writeEncrypted("session", refreshed);
      }
      return refreshed;
    } catch (AccountApiException caught) {
      // Only failures with requiresLogin set wipe the session; transient ones such as
      // NETWORK_UNAVAILABLE leave it in place so the next call can retry.
      if (caught.requiresLogin) clearSession2();
      throw caught;
    }
  }

  /**
   * Checks the URL again before connecting, so the cast to HttpsURLConnection only ever sees an
   * https URL. Every request carries a fresh DPoP proof, and the reply must be a JSON object, a
   * JSON array or an empty body, which is returned as JSONObject.NULL.
   */
  public final HttpResponse sendRequest(String url, String method, byte[] body, String contentType, String accessToken, int connectTimeout, int readTimeout) throws IOException, URISyntaxException, CertificateException, AccountApiException, InvalidKeyException, NoSuchAlgorithmException, SignatureException, UnrecoverableKeyException, KeyStoreException, NoSuchProviderException, InvalidAlgorithmParameterException {
    validateServiceUrl(url);
    HttpsURLConnection connection = (HttpsURLConnection) new URL(url).openConnection();
    try {
      // Redirects are not followed here; any 3xx status is turned into INVALID_REDIRECT below, so
      // a request never leaves the checked URL.
      connection.setInstanceFollowRedirects(false);
      connection.setConnectTimeout(connectTimeout);
      connection.setReadTimeout(readTimeout);
      connection.setRequestMethod(method);
      connection.setRequestProperty("Accept", "application/json");

      // The proof is signed for this exact method and URL and includes the token hash only when
      // accessToken is non-null, matching the Authorization header set next.
      connection.setRequestProperty("DPoP", createDpopProof(url, method, accessToken));
      if (accessToken != null) {
        connection.setRequestProperty("Authorization", "DPoP " + accessToken);
      }

      if (body != null) {
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", contentType);
        // Fixed-length mode sends the exact body size, so the connection streams the bytes without
        // buffering them first.
        connection.setFixedLengthStreamingMode(body.length);
        try (OutputStream output = connection.getOutputStream()) {
          output.write(body);
        }
      }

      int status = connection.getResponseCode();
      if (status >= 300 && status < 400) {
        throw new AccountApiException("Account service redirects are not permitted.", "INVALID_REDIRECT");
      }

      // For status 400 and above the body comes from the error stream, so JSON error details reach
      // callers such as requestToken; a null stream leaves text empty.
      InputStream stream = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
      String text = "";
      if (stream != null) {
        try (InputStream input = stream) {
          text = new String(readLimited(input, 262144), StandardCharsets.UTF_8);
        }
      }

      JSONTokener tokener = new JSONTokener(text);
      // nextValue on a bare string or number returns a non-JSON type, which is rejected just
      // below.
      Object parsed = text.isEmpty() ? JSONObject.NULL : tokener.nextValue();
      if (!(parsed instanceof JSONObject) && !(parsed instanceof JSONArray) && parsed != JSONObject.NULL) {
        throw new AccountApiException("The account service returned an invalid response.", "INVALID_RESPONSE");
      }
      // nextClean returns '\0' only at the end of input, so a body such as "{} []" or "{}x" is
      // rejected as trailing data.
      if (!text.isEmpty() && tokener.nextClean() != '\0') {
        throw new AccountApiException("The account service returned trailing data.", "INVALID_RESPONSE");
      }
      return new HttpResponse(status, parsed);

    } catch (IOException caught) {
      // Low-level I/O failures become NETWORK_UNAVAILABLE; finally still disconnects in every
      // case.
      throw new AccountApiException("Unable to connect to the account service.", "NETWORK_UNAVAILABLE");
    } catch (JSONException caught) {
      throw new AccountApiException("The account service returned an invalid response.", "INVALID_RESPONSE");
    } finally {
      connection.disconnect();
    }
  }

  /**
   * Reads in 8192-byte chunks and throws as soon as the total would pass maxBytes; exactly
   * maxBytes is allowed. With 262144, a stream holding 262144 bytes succeeds, but one more byte
   * makes 262145 and throws.
   */
  public static byte[] readLimited(InputStream input, int maxBytes) throws IOException, AccountApiException {
    ByteArrayOutputStream output = new ByteArrayOutputStream();
    byte[] buffer = new byte[8192];
    while (true) {
      int count = input.read(buffer);
      if (count == -1) return output.toByteArray();
      if (output.size() + count > maxBytes) {
        throw new AccountApiException("Account service response is too large.", "RESPONSE_TOO_LARGE");
      }
      output.write(buffer, 0, count);
    }
  }

  public static void validateServiceUrl(String value) throws URISyntaxException, AccountApiException {
    if (value == null || value.length() > 4096) {
      throw new AccountApiException("Invalid account service URL.", "INVALID_URL");
    }
    URI uri = new URI(value);
    if (!"https".equals(uri.getScheme()) || !"api.calendar.example".equals(uri.getHost()) || uri.getPort() != -1 || uri.getUserInfo() != null || uri.getFragment() != null || uri.getRawPath() == null || value.contains("\\") || !value.startsWith(ISSUER + "/")) {
      throw new AccountApiException("Only the configured HTTPS account service is permitted.", "INVALID_URL");
    }
  }

  /**
   * Builds the key's JSON with members in sorted order (crv, kty, x, y) and no whitespace, then
   * hashes it, so the same key always yields the same thumbprint. The result is cached under lock;
   * a failure is rethrown unchecked and nothing is cached, so the next call tries again.
   */
  public final String getDeviceThumbprintValue() {
    synchronized (lock) {
      if (deviceThumbprint == null) {
        try {
          JSONObject jwk = getDeviceJwk();
          String canonical = "{\"crv\":\"P-256\",\"kty\":\"EC\",\"x\":\""

              + jwk.getString("x") + "\",\"y\":\"" + jwk.getString("y") + "\"}";
          deviceThumbprint = CodecUtils.sha256Base64(canonical);
        } catch (Exception caught) {
          throw sneakyThrow(caught);
        }
      }
      return deviceThumbprint;
    }
  }

  /**
   * Creates the P-256 signing pair on first use and reads the public point from the stored
   * certificate each time; x and y go through toP256Coordinate before base64url encoding.
   */
  public final JSONObject getDeviceJwk() throws IOException, InvalidAlgorithmParameterException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, CertificateException, JSONException {
    synchronized (lock) {
      KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
      keyStore.load(null);
      // Checking the alias under lock keeps two threads from both generating a key for the same
      // alias.
      if (!keyStore.containsAlias(DEVICE_ALIAS)) {
        KeyPairGenerator generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore");
        generator.initialize(new KeyGenParameterSpec.Builder(DEVICE_ALIAS, KeyProperties.PURPOSE_SIGN | KeyProperties.PURPOSE_VERIFY)
            .setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1"))
            .setDigests(KeyProperties.DIGEST_SHA256)
            .build());
        generator.generateKeyPair();
      }
      ECPublicKey publicKey = (ECPublicKey) keyStore.getCertificate(DEVICE_ALIAS).getPublicKey();
      return new JSONObject()
          .put("kty", "EC")
          .put("crv", "P-256")
          .put("x", CodecUtils.base64UrlEncode(CodecUtils.toP256Coordinate(publicKey.getW().getAffineX())))
          .put("y", CodecUtils.base64UrlEncode(CodecUtils.toP256Coordinate(publicKey.getW().getAffineY())));
    }
  }

  /**
   * Builds a compact JWS whose header embeds the device JWK and whose payload holds a random jti,
   * the method, the normalized URL, iat in seconds and, when a token is given, its hash as ath.
   */
  public final String createDpopProof(String url, String method, String accessToken) throws IOException, UnrecoverableKeyException, InvalidAlgorithmParameterException, KeyStoreException, InvalidKeyException, NoSuchAlgorithmException, JSONException, NoSuchProviderException, SignatureException, CertificateException, URISyntaxException, AccountApiException {
    JSONObject header = new JSONObject()
        .put("typ", "dpop+jwt")
        .put("alg", "ES256")
        .put("jwk", getDeviceJwk());

    validateServiceUrl(url);
    URI uri = new URI(url);
    String normalizedUrl = ISSUER + (uri.getRawPath().isEmpty() ? "/" : uri.getRawPath());

    JSONObject payload = new JSONObject()
        .put("jti", UUID.randomUUID().toString())
        .put("htm", method)
        .put("htu", normalizedUrl)
        .put("iat", System.currentTimeMillis() / 1000);
    if (accessToken != null) {
      payload.put("ath", CodecUtils.sha256Base64(accessToken));
    }

    String signingInput = CodecUtils.base64UrlEncode(header.toString().getBytes(StandardCharsets.UTF_8))

        + "." + CodecUtils.base64UrlEncode(payload.toString().getBytes(StandardCharsets.UTF_8));

    Signature signature = Signature.getInstance("SHA256withECDSA");
    KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
    keyStore.load(null);
    // The private key never leaves the Keystore; only a handle is loaded here.
    signature.initSign((PrivateKey) keyStore.getKey(DEVICE_ALIAS, null));
    signature.update(signingInput.getBytes(StandardCharsets.US_ASCII));
    byte[] der = signature.sign();

    // Convert the DER-encoded ECDSA signature into the fixed 64-byte r||s form used by JWS.
    int[] offset = {0};
    // 48 is the DER SEQUENCE tag, and the length that follows must cover exactly the remaining
    // bytes.
    if (CodecUtils.readEcdsaByte(der, offset) != 48) {
      throw new IllegalArgumentException("Invalid ECDSA sequence");
    }
    if (CodecUtils.readEcdsaLength(der, offset) != der.length - offset[0]) {
      throw new IllegalArgumentException("Invalid ECDSA length");
    }
    // offset is a one-element array so the helpers can move a shared read position; r fills bytes
    // 0 to 31, s fills 32 to 63, and afterwards the position must sit exactly at the end.
    byte[] raw = new byte[64];
    CodecUtils.copyEcdsaInteger(der, offset, raw, 0);
    CodecUtils.copyEcdsaInteger(der, offset, raw, 32);
    if (offset[0] != der.length) {
      throw new IllegalArgumentException("Trailing ECDSA bytes");
    }
    return signingInput + "." + CodecUtils.base64UrlEncode(raw);
  }

  /**
   * The checks run in a fixed order, so the first failure decides the error: pending
   * authorization, an unconfirmed clear, the session subject, the clock, then the stored license.
   * A clock rollback is therefore reported before NO_LICENSE.
   */
  public final LicenseInfo getValidLicense() throws AccountApiException {
    try {
      if (pendingAuthorizations > 0) {
        throw new AccountApiException("Authorization is changing.", "AUTHORIZATION_PENDING");
      }
      if (storageFailed) {
        throw new AccountApiException("Encrypted authorization could not be cleared.", "STORAGE_ERROR");
      }

      String accountId = requireSubject();

      long now = trustedClockMillis() / 1000;

      String stored = prefs.getString("license", null);
      if (stored == null) {
        throw new AccountApiException("No offline license is stored.", "NO_LICENSE");
      }

      LicenseInfo license;
      // A cache hit needs the exact same raw stored string; account and time are still checked
      // below on every call, so a cached license expires on time.
      if (cachedLicense != null && stored.equals(cachedLicenseJson)) {

        license = cachedLicense;
      } else {

        // A decryption failure here is outside the inner try, so it surfaces as STORAGE_ERROR, not
        // INVALID_LICENSE.
        JSONObject envelope = readEncrypted("license");
        try {
          license = verifyLicense(envelope);
        } catch (AccountApiException caught) {
          throw caught;
        } catch (Exception caught) {
          throw new AccountApiException("License verification failed.", "INVALID_LICENSE");
        }

        cachedLicense = license;
        cachedLicenseJson = stored;
      }

      if (!CodecUtils.constantTimeEquals(accountId, license.accountId)) {
        throw new AccountApiException("License is not issued for the active account.", "ACCOUNT_MISMATCH");
      }
      if (!CodecUtils.isTimeWindowValid(now, license.issuedAt, license.expiresAt)) {
        throw new AccountApiException("License expired or is not yet valid.", "LICENSE_EXPIRED");
      }
      return license;
    } catch (Exception caught) {
      throw sneakyThrow(caught);
    }
  }

  public final LicenseInfo verifyLicense(JSONObject envelope) throws InvalidKeyException, NoSuchAlgorithmException, SignatureException, JSONException, AccountApiException {
    // The envelope's JSON text must fit in 32768 characters and name RSA-SHA256; payload and
    // signature must be non-empty and use only the base64url alphabet, with no padding.
    if (envelope == null || envelope.toString().length() > 32768 || !"RSA-SHA256".equals(envelope.optString("algorithm"))) {
      throw new AccountApiException("Invalid license envelope.", "INVALID_LICENSE");
    }

    String encodedPayload = envelope.optString("payload");
    String encodedSignature = envelope.optString("signature");
    if (!encodedPayload.matches("[A-Za-z0-9_-]+") || !encodedSignature.matches("[A-Za-z0-9_-]+")) {
      throw new AccountApiException("Invalid license encoding.", "INVALID_LICENSE");
    }

    // Any problem loading the key, whether a missing asset, missing PEM markers, a non-RSA key or
    // one under 2048 bits, becomes LICENSE_PIN_UNAVAILABLE and leaves licensePublicKey null.
    if (licensePublicKey == null) {
      try (InputStream input = a.b.getAssets().open("calendar-license-public.pem")) {
        String pem = new String(readLimited(input, 16384), StandardCharsets.US_ASCII);
        if (!pem.contains("-----BEGIN PUBLIC KEY-----") || !pem.contains("-----END PUBLIC KEY-----")) {
          throw new IllegalArgumentException("Invalid public pin");
        }
        String base64 = pem.replace("-----BEGIN PUBLIC KEY-----", "")
            .replace("-----END PUBLIC KEY-----", "")
            .replaceAll("\\s", "");
        KeyFactory factory = KeyFactory.getInstance("RSA");
        PublicKey publicKey = factory.generatePublic(new X509EncodedKeySpec(Base64.decode(base64, Base64.DEFAULT)));
        if (!(publicKey instanceof RSAPublicKey) || ((RSAPublicKey) publicKey).getModulus().bitLength() < 2048) {
          throw new IllegalArgumentException("Invalid public pin size");
        }
        licensePublicKey = (RSAPublicKey) publicKey;
      } catch (Exception caught) {
        throw new AccountApiException("The trusted license key is unavailable.", "LICENSE_PIN_UNAVAILABLE");
      }
    }

    Signature signature = Signature.getInstance("SHA256withRSA");
    signature.initVerify(licensePublicKey);
    // The signature covers the ASCII text of the encoded payload as stored, not the decoded JSON,
    // so the payload is verified before it is parsed.
    signature.update(encodedPayload.getBytes(StandardCharsets.US_ASCII));
    if (!signature.verify(Base64.decode(encodedSignature, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP))) {
      throw new AccountApiException("License signature verification failed.", "INVALID_LICENSE");
    }

    JSONObject payload = new JSONObject(new String(Base64.decode(encodedPayload, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP), StandardCharsets.UTF_8));
    long now = trustedClockMillis() / 1000;
    long issuedAt = payload.optLong("iat", 0);
    long expiresAt = payload.optLong("exp", 0);
    // version, issuer, audience and device thumbprint are all reported as DEVICE_MISMATCH, and the
    // license must name this device's current key.
    if (payload.optInt("version") != 1

        || !ISSUER.equals(payload.optString("iss"))

        || !CLIENT_ID.equals(payload.optString("aud"))

        || !getDeviceThumbprintValue().equals(payload.optString("device_jkt"))) {
      throw new AccountApiException("License is not issued for this device.", "DEVICE_MISMATCH");
    }

    Object accountId = payload.opt("sub");
    if (!(accountId instanceof String) || ((String) accountId).isEmpty() || ((String) accountId).length() > 256) {
      throw new AccountApiException("License has no valid account binding.", "ACCOUNT_MISMATCH");
    }
    if (!CodecUtils.constantTimeEquals((String) accountId, requireSubject())) {
      throw new AccountApiException("License is not issued for the active account.", "ACCOUNT_MISMATCH");
    }

    if (!CodecUtils.isTimeWindowValid(now, issuedAt, expiresAt)) {
      throw new AccountApiException("License expired or is not yet valid.", "LICENSE_EXPIRED");
    }

    JSONArray featureArray = payload.optJSONArray("features");
    // With the loop below, the only list accepted is exactly ["calendar_sky"], so skyEnabled is
    // true whenever this method returns.
    if (featureArray == null || featureArray.length() != 1) {
      throw new AccountApiException("Invalid license features.", "INVALID_LICENSE");
    }

    boolean skyEnabled = false;
    for (int i = 0; i < featureArray.length(); i += 1) {
      if (!(featureArray.get(i) instanceof String)) {
        throw new AccountApiException("Invalid license features.", "INVALID_LICENSE");
      }
      String featureName = featureArray.getString(i);
      if (!"calendar_sky".equals(featureName)) {
        throw new AccountApiException("Unknown license feature.", "INVALID_LICENSE");
      }
      if ("calendar_sky".equals(featureName)) {
        skyEnabled = true;
      }
    }

    return new LicenseInfo((String) accountId, payload.getString("device_jkt"), issuedAt, expiresAt, featureArray, skyEnabled);
  }

  /**
   * Clears the caches for the key first, then encrypts under the storage key with the key name as
   * associated data and commits an envelope of the form {"v":1,"iv":...,"ciphertext":...}. A
   * failed commit throws STORAGE_ERROR.
   */
  public final void writeEncrypted(String key, JSONObject value) {
    synchronized (lock) {
      try {

        if ("session".equals(key) || "license".equals(key)) clearCachedAccount();
        if ("session".equals(key)) {
          cachedSessionJson = null;
          accountSubject = null;
        }
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // The storage key requires randomized encryption, so the cipher picks the IV itself and
        // getIV reads it back for the envelope.
        cipher.init(Cipher.ENCRYPT_MODE, getOrCreateStorageKey());
        // The storage key name is bound as associated data so values cannot be swapped between keys.
        cipher.updateAAD(key.getBytes(StandardCharsets.UTF_8));
        byte[] ciphertext = cipher.doFinal(value.toString().getBytes(StandardCharsets.UTF_8));
        JSONObject envelope = new JSONObject()
            .put("v", 1)
            .put("iv", CodecUtils.base64UrlEncode(cipher.getIV()))
            .put("ciphertext", CodecUtils.base64UrlEncode(ciphertext));
        // commit writes synchronously and reports success, unlike apply, so a failure is known
        // before the method returns.
        if (!prefs.edit().putString(key, envelope.toString()).commit()) {
          throw new AccountApiException("Encrypted storage failed.", "STORAGE_ERROR");
        }
        // signedOut is lifted only after the new session is on disk.
        if ("session".equals(key)) signedOut = false;
      } catch (Exception caught) {
        throw sneakyThrow(caught);
      }
    }
  }

  /**
   * Returns null when the key is absent. Any failure, such as over 65536 characters, bad JSON, a
   * version other than 1, an IV that is not 12 bytes, or a GCM tag mismatch from tampering or a
   * different key name, deletes the entry and throws STORAGE_ERROR, so the next read sees null.
   */
  public final JSONObject readEncrypted(String key) {
    synchronized (lock) {
      String stored = prefs.getString(key, null);
      if (stored == null) return null;
      try {
        if (stored.length() > 65536) throw new IllegalArgumentException("Oversized encrypted value");
        JSONObject envelope = new JSONObject(stored);
        if (envelope.getInt("v") != 1) throw new IllegalArgumentException("Invalid encrypted version");
        byte[] iv = Base64.decode(envelope.getString("iv"), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
        if (iv.length != 12) throw new IllegalArgumentException("Invalid encrypted IV");
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, getOrCreateStorageKey(), new GCMParameterSpec(128, iv));
        cipher.updateAAD(key.getBytes(StandardCharsets.UTF_8));
        byte[] plaintext = cipher.doFinal(Base64.decode(envelope.getString("ciphertext"), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP));
        return new JSONObject(new String(plaintext, StandardCharsets.UTF_8));
      } catch (Exception caught) {

        removeStored(key);
        throw sneakyThrow(new AccountApiException("Encrypted account data is unavailable. Please sign in again.", "STORAGE_ERROR"));
      }
    }
  }

  /**
   * Drops the matching caches, then removes the entry; only a failed license removal is recorded,
   * and it blocks getValidLicense through storageFailed.
   */
  public final void removeStored(String key) {
    synchronized (lock) {
      if ("session".equals(key) || "license".equals(key)) clearCachedAccount();
      if ("session".equals(key)) {
        cachedSessionJson = null;
        accountSubject = null;
      }
      boolean committed = prefs.edit().remove(key).commit();
      if ("license".equals(key) && !committed) storageFailed = true;
    }
  }

  /**
   * Wipes the session, the pending login and the license in one commit and keeps the persisted
   * clock. storageFailed is raised before the commit and lowered only after it succeeds, so a
   * failed commit leaves license use blocked.
   */
  public final void clearSession2() throws AccountApiException {
    synchronized (lock) {
      clearCachedAccount();
      signedOut = true;
      cachedSessionJson = null;
      accountSubject = null;
      storageFailed = true;
      // Also removes the widget's "sky" file, so the widget stops showing the licensed state.
      clearDeviceState();
      if (!prefs.edit().remove("session").remove("pending").remove("license").commit()) {
        throw new AccountApiException("Unable to clear the encrypted session.", "STORAGE_ERROR");
      }
      storageFailed = false;
    }
  }

  /**
   * Same raise-then-commit pattern as clearSession2, but only for the license; the session stays
   * intact.
   */
  public final void removeLicense() throws AccountApiException {
    synchronized (lock) {
      clearCachedAccount();
      storageFailed = true;
      clearDeviceState();
      if (!prefs.edit().remove("license").commit()) {
        throw new AccountApiException("Unable to clear the encrypted license.", "STORAGE_ERROR");
      }
      storageFailed = false;
    }
  }

  /**
   * Takes no lock itself; every caller in this class already holds lock.
   */
  public final void clearCachedAccount() {
    cachedLicense = null;
    cachedLicenseJson = null;
  }

  public final void decrementPending() {
    synchronized (lock) {
      pendingAuthorizations -= 1;
    }
  }

  /**
   * Decrypts the session only when its raw stored string differs from the cached one. The session
   * must match this device's thumbprint, and its sub must be a non-empty String of at most 256
   * characters or the error is ACCOUNT_BINDING_REQUIRED.
   */
  public final String requireSubject() throws AccountApiException {
    if (signedOut) throw new AccountApiException("Please sign in.", "LOGIN_REQUIRED");
    String current = prefs.getString("session", null);
    if (current == null) throw new AccountApiException("Please sign in.", "LOGIN_REQUIRED");
    if (!current.equals(cachedSessionJson)) {

      // The cache is cleared before the checks, so a failed check leaves nothing cached.
      cachedSessionJson = null;
      accountSubject = null;
      JSONObject stored = readEncrypted("session");
      if (stored == null

          || !CodecUtils.constantTimeEquals(getDeviceThumbprintValue(), stored.optString("jkt"))) {
        throw new AccountApiException("Please sign in on this device.", "LOGIN_REQUIRED");
      }
      Object accountId = stored.opt("sub");
      if (!(accountId instanceof String) || ((String) accountId).isEmpty() || ((String) accountId).length() > 256) {
        throw new AccountApiException("Synchronize sign-in to bind offline access to your account.", "ACCOUNT_BINDING_REQUIRED");
      }
      accountSubject = (String) accountId;
      cachedSessionJson = current;
    }
    return accountSubject;
  }

  /**
   * Returns the pending login only if it is no older than 600000 ms and names the expected issuer.
   * A missing createdAt reads as 0, which makes the age huge, and createdAt = now - 700000 gives
   * an age over the limit; either way the entry is deleted.
   */
  public final JSONObject getPendingLogin2() {
    JSONObject pendingValue = readEncrypted("pending");
    if (pendingValue == null) return null;
    long age = System.currentTimeMillis() - pendingValue.optLong("createdAt", 0);
    if (age < 0 || age > 600000 || !"https://api.accounts.example".equals(pendingValue.optString("issuer"))) {
      removeStored("pending");
      return null;
    }
    return pendingValue;
  }

  /**
   * Returns a time that never falls below the highest value seen, even across restarts. With a
   * stored maximum of 1000000, a wall clock of 930000 is under 1000000 - 60000 and throws
   * CLOCK_ROLLBACK, while 950000 passes and the result is at least 1000000.
   */
  public final long trustedClockMillis() throws JSONException, AccountApiException {
    synchronized (lock) {
      long wallClock = System.currentTimeMillis();
      long realtime = SystemClock.elapsedRealtime();
      if (!clockInitialized) {
        // If this read fails, readEncrypted has already deleted the entry and clockInitialized
        // stays false, so the next call starts from 0.
        JSONObject stored = readEncrypted("clock");
        maximumWallClock = stored == null ? 0 : stored.optLong("maximumWallClock", 0);
        lastPersistedClock = maximumWallClock;
        wallClockBase = Math.max(wallClock, maximumWallClock);
        realtimeBase = realtime;
        clockInitialized = true;
      }

      long current;
      try {
        // A wall clock well behind the highest time already seen means the device clock was turned back.
        if (wallClock <= 0 || maximumWallClock < 0

            || maximumWallClock > CLOCK_SKEW_MS && wallClock < maximumWallClock - CLOCK_SKEW_MS) {
          throw new IllegalArgumentException("Device clock moved backward");
        }
        // Elapsed realtime since the anchor is clamped at zero and added to wallClockBase, so the
        // value keeps advancing even when the wall clock stalls.
        current = Math.max(Math.max(wallClock, maximumWallClock),

            wallClockBase + Math.max(0, realtime - realtimeBase));
      } catch (IllegalArgumentException caught) {
        throw new AccountApiException("Device time moved backward. Correct the clock to use the cached license.", "CLOCK_ROLLBACK");
      }
      if (current > maximumWallClock) maximumWallClock = current;

      // Persists on the first call and after that only once the maximum has advanced by at least
      // 1000 ms; writeEncrypted re-enters lock, which is allowed.
      if (lastPersistedClock == 0 || maximumWallClock - lastPersistedClock >= 1000) {
        writeEncrypted("clock", new JSONObject().put("maximumWallClock", maximumWallClock));
        lastPersistedClock = maximumWallClock;
      }
      return current;
    }
  }

  /**
   * Generates the key on first use as AES-256 for GCM with no padding and randomized encryption
   * required, so callers cannot supply their own IV when encrypting; the private Keystore handle
   * is returned without exporting key material.
   */
  public static SecretKey getOrCreateStorageKey() throws IOException, InvalidAlgorithmParameterException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException {
    KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
    keyStore.load(null);
    if (!keyStore.containsAlias(KEY_ALIAS)) {
      KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
      generator.init(new KeyGenParameterSpec.Builder(KEY_ALIAS, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
          .setKeySize(256)
          .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
          .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
          .setRandomizedEncryptionRequired(true)
          .build());
      generator.generateKey();
    }
    return (SecretKey) keyStore.getKey(KEY_ALIAS, null);
  }

  /**
   * Upper-cases with Locale.ROOT so the result does not depend on the device locale; "patch"
   * becomes "PATCH", while null, "HEAD" or "OPTIONS" throw INVALID_METHOD.
   */
  public static String normalizeMethod(String method) throws AccountApiException {
    if (method == null) throw new AccountApiException("Invalid HTTP method.", "INVALID_METHOD");
    String normalized = method.toUpperCase(Locale.ROOT);
    if (!normalized.equals("GET") && !normalized.equals("POST") && !normalized.equals("PUT") && !normalized.equals("PATCH") && !normalized.equals("DELETE")) {
      throw new AccountApiException("Invalid HTTP method.", "INVALID_METHOD");
    }
    return normalized;
  }

  /**
   * The file is deleted under AppHelpers.LOCK, the same lock the widget helpers hold, and a
   * background widget update is requested after the lock is released.
   */
  public final void clearDeviceState() {
    Context context = a.b.getApplicationContext();
    synchronized (AppHelpers.LOCK) {
      AppHelpers.getWidgetFile(context, "sky").delete();
    }
    CalendarWidgetProvider.updateInBackground(context, null);
  }

  /**
   * Joins manufacturer and model, trims the result, and cuts it to 120 characters.
   */
  public static String deviceName() {
    String model = (Build.MANUFACTURER + " " + Build.MODEL).trim();
    return model.length() > 120 ? model.substring(0, 120) : model;
  }

  // Rethrows a checked exception without declaring it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // The cast to T is unchecked and erased at runtime, so the original exception leaves
    // unchanged; callers write throw sneakyThrow(...) so the compiler sees that the path ends.
    throw (T) thrown;
  }
}
