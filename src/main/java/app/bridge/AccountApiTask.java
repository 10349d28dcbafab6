/*
 * Runs one of three account operations for CalendarAccountPlugin, chosen by operation, and returns
 * a JsResult. Operation 0 verifies and stores a license under host.lock, removing it on any
 * failure. Operation 1 checks an optional access token against the stored session and returns a
 * DPoP proof for a URL and method. Any other value validates a relative API path, refreshes the
 * session, sends the request with its access token and clears the session on 401 or a successful
 * logout.
 */
package app.bridge;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

import app.http.HttpResponse;

public final class AccountApiTask implements JsonTask {
  public final int operation;
  public final CalendarAccountPlugin host;
  public final app.plugin.task.PluginCall request;

  public AccountApiTask(CalendarAccountPlugin host, app.plugin.task.PluginCall request, int operation) {
    this.operation = operation;
    this.host = host;
    this.request = request;
  }

  @Override
  public app.plugin.task.JsResult run() throws java.io.IOException, java.net.URISyntaxException, java.security.InvalidAlgorithmParameterException, java.security.InvalidKeyException, java.security.KeyStoreException, java.security.NoSuchAlgorithmException, java.security.NoSuchProviderException, java.security.SignatureException, java.security.UnrecoverableKeyException, java.security.cert.CertificateException, org.json.JSONException, AccountApiException {
    switch (operation) {
      case 0:
        {
          // Clearing the cache, verifying and writing run as one step against any other block that
          // synchronizes on host.lock, such as the proof operation.
          synchronized (host.lock) {
            host.clearCachedAccount();
            app.plugin.task.JsResult licenseSource = request.e("license", null);
            LicenseInfo licenseInfo;
            try {
              licenseInfo = host.verifyLicense(licenseSource);
            } catch (AccountApiException e) {
              host.removeLicense();
              throw e;
            } catch (Exception e) {
              host.removeLicense();
              throw new AccountApiException("License verification failed.", "INVALID_LICENSE");
            }
            try {
              // storageFailed is reset only after the encrypted write succeeds; if the write
              // throws, the license is removed and the same exception propagates.
              host.writeEncrypted("license", licenseSource);
              host.storageFailed = false;
              return licenseInfo.toJsResult();
            } catch (Exception e) {
              host.removeLicense();
              throw e;
            }
          }
        }
      case 1:
        {
          String url = request.f("url", null);
          CalendarAccountPlugin.validateServiceUrl(url);
          String method =
              CalendarAccountPlugin.normalizeMethod(request.f("method", "GET"));
          // With no accessToken the session checks are skipped and the proof is created with a
          // null token.
          String expectedToken = request.f("accessToken", null);
          synchronized (host.lock) {
            if (expectedToken != null) {
              if (host.signedOut) {
                throw new AccountApiException("Please sign in.", "LOGIN_REQUIRED");
              }
              if (host.pendingAuthorizations > 0) {
                throw new AccountApiException(
                    "Authorization is changing.", "AUTHORIZATION_PENDING");
              }
              JSONObject session = host.readEncrypted("session");
              // A missing session, a token or jkt that differs from the stored or device value, or
              // an expired session all fail; expiresAt equal to the current millisecond already
              // fails because the test is <=.
              if (session == null
                  || !CodecUtils.constantTimeEquals(expectedToken, session.optString("accessToken"))
                  || !CodecUtils.constantTimeEquals(
                      host.getDeviceThumbprintValue(), session.optString("jkt"))
                  || session.optLong("expiresAt") <= System.currentTimeMillis()) {
                throw new AccountApiException(
                    "The access token is not the active native session.", "INVALID_TOKEN");
              }
            }
            app.plugin.task.JsResult result = new app.plugin.task.JsResult();
            result.f("proof", host.createDpopProof(url, method, expectedToken));
            return result;
          }
        }
      default:
        String path = request.f("path", null);
        String method = CalendarAccountPlugin.normalizeMethod(request.f("method", "GET"));
        char[] hexDigits = CodecUtils.ALPHABET;
        // Joined to the fixed origin, such a path stays under /v1/: no backslash, fragment, double
        // slash, dot-dot or percent escape, and at most 2048 characters.
        boolean valid =
            path != null
                && path.startsWith("/v1/")
                && path.length() <= 2048
                && !path.contains("\\")
                && !path.contains("#")
                && !path.contains("//")
                && !path.contains("..")
                && !path.contains("%");
        if (valid) {
          // Space, every control character below it, and DEL (127) also fail the path.
          for (int i = 0; i < path.length(); i++) {
            char ch = path.charAt(i);
            if (ch <= ' ' || ch == 127) {
              valid = false;
              break;
            }
          }
        }
        // The almanac supplement accepts only GET with exactly one date query: the length must be
        // the prefix plus ten characters for a yyyy-MM-dd value.
        if (valid && path.startsWith("/v1/almanac-supplement")) {
          if (!"GET".equals(method)
              || !path.startsWith("/v1/almanac-supplement?date=")
              || path.length() != "/v1/almanac-supplement?date=".length() + 10) {
            valid = false;
          }
          if (valid) {
            String isoDate = path.substring("/v1/almanac-supplement?date=".length());
            if (!isoDate.matches("[0-9]{4}-[0-9]{2}-[0-9]{2}")) {
              valid = false;
            } else {
              int year = Integer.parseInt(isoDate.substring(0, 4));
              int month = Integer.parseInt(isoDate.substring(5, 7));
              int day = Integer.parseInt(isoDate.substring(8, 10));
              // Leap years are divisible by 4 and not by 100 unless by 400: year 400 gives
              // February 29 days, year 100 gives 28.
              boolean leapYear =
                  year >= 1 && year % 4 == 0 && (year % 100 != 0 || year % 400 == 0);
              int[] monthDays = {
                31, leapYear ? 29 : 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31
              };
              // The regex already guarantees the parses succeed; month 4 with day 31 fails because
              // monthDays[3] is 30, and year 0 fails too.
              valid =
                  year >= 1
                      && month >= 1
                      && month <= 12
                      && day >= 1
                      && day <= monthDays[month - 1];
            }
          }
        }
        if (!valid) {
          throw new AccountApiException("Invalid account API path.", "INVALID_URL");
        }
        String url = "https://api.calendar.example".concat(path);
        CalendarAccountPlugin.validateServiceUrl(url);
        // getString throws JSONException if the refreshed session has no accessToken.
        JSONObject session = host.refreshSession();
        String accessToken = session.getString("accessToken");
        byte[] requestBody = null;
        JSONObject body = request.e("body", null);
        if (body != null) {
          requestBody = body.toString().getBytes(StandardCharsets.UTF_8);
        }
        // The limit applies to UTF-8 bytes, so 65536 bytes, not characters.
        if (requestBody != null && requestBody.length > 64 * 1024) {
          throw new AccountApiException("Request is too large.", "REQUEST_TOO_LARGE");
        }
        // Any body with GET is rejected, even an empty JSON object, since its bytes are still
        // non-null.
        if ("GET".equals(method) && requestBody != null) {
          throw new AccountApiException(
              "GET requests cannot contain a body.", "INVALID_REQUEST");
        }
        HttpResponse response =
            host.sendRequest(
                url, method, requestBody, "application/json", accessToken, 15000, 20000);
        // A 401 or a 2xx answer to POST /v1/logout clears the stored session; the status and body
        // are still returned either way.
        if (response.statusCode == 401
            || ("POST".equals(method)
                && "/v1/logout".equals(path)
                && response.statusCode >= 200
                && response.statusCode < 300)) {
          host.clearSession2();
        }
        app.plugin.task.JsResult result = new app.plugin.task.JsResult();
        result.c("status", response.statusCode);
        result.e("data", response.body);
        return result;
    }
  }
}
