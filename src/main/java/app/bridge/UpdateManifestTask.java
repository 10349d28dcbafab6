/*
 * Fetches this app's update manifest over HTTPS from a URL built from its own signer SHA-256, then
 * parses it into UpdateMetadata. The result is stored in plugin.pendingUpdate. Cancellation is
 * checked after each network step and again under plugin.lock before pendingUpdate is written, so
 * a cancelled call does not touch it. A 404 or an inapplicable manifest clears pendingUpdate and
 * reports available as false. The connection is disconnected in finally on every path.
 */
package app.bridge;

import android.os.Build;
import android.os.SystemClock;

import cn.velvevo.calendar.CalendarUpdaterPlugin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;
import org.json.JSONTokener;

public final class UpdateManifestTask implements AuthenticatedJsonTask, CancellationCheck {
  public final CalendarUpdaterPlugin plugin;
  public final SignInState call;

  public UpdateManifestTask(CalendarUpdaterPlugin plugin, SignInState call) {
    this.plugin = plugin;
    this.call = call;
  }

  @Override
  public void checkCancelled() throws IOException {
    try {
      plugin.checkNotCancelled(call);
    } catch (UpdateException cancellation) {
      throw new IOException("Cancelled update.");
    }
  }

  @Override
  @SuppressWarnings("resource")
  public app.plugin.task.JsResult run() throws android.content.pm.PackageManager.NameNotFoundException, IOException, java.net.URISyntaxException, java.security.NoSuchAlgorithmException, UpdateException, InvalidUpdateMetadataException, org.json.JSONException {
    AccessTokenInfo info = CalendarUpdaterPlugin.getSelfInfo(plugin.a.b);
    // The digest is checked as hex before it becomes part of the URL path.
    if (!UpdateUtils.isSha256Hex(info.signerSha256)) throw new InvalidUpdateMetadataException();
    String updateUrl =
        "https://api.updates.example/v1/app-updates/calendar/android/"
            + info.signerSha256
            + ".json";
    UpdateUtils.verifyApkUrl(updateUrl, "/v1/app-updates/calendar/android/" + info.signerSha256 + ".json");
    HttpsURLConnection connection = plugin.openConnection(call, updateUrl, "application/json");
    try {
      int status = connection.getResponseCode();
      plugin.checkNotCancelled(call);
      if (status == HttpsURLConnection.HTTP_NOT_FOUND) {
        synchronized (plugin.lock) {
          plugin.checkNotCancelled(call);
          plugin.pendingUpdate = null;
        }
        app.plugin.task.JsResult value = new app.plugin.task.JsResult();
        value.g("available", false);
        return value;
      }
      if (status != HttpsURLConnection.HTTP_OK) {
        // Statuses of 500 and above map to UPDATE_OFFLINE; any other non-200 status, such as 403,
        // counts as an invalid manifest.
        throw new UpdateException(status >= 500 ? "UPDATE_OFFLINE" : "UPDATE_MANIFEST_INVALID");
      }
      String encoding = connection.getContentEncoding();
      // Only an absent or identity encoding is accepted, so the byte limits below count the body
      // exactly as it is parsed.
      if (encoding != null && !"identity".equalsIgnoreCase(encoding)) {
        throw new UpdateException("UPDATE_MANIFEST_INVALID");
      }
      // A declared length over 16 KiB fails early. An unknown length of -1 passes here and is
      // bounded by the read loop instead.
      if (connection.getContentLengthLong() > 16384L) {
        throw new UpdateException("UPDATE_MANIFEST_INVALID");
      }
      byte[] body;
      try (InputStream stream = connection.getInputStream();
          ByteArrayOutputStream output = new ByteArrayOutputStream()) {
        byte[] buffer = new byte[4096];
        long started = SystemClock.elapsedRealtime();
        int read;
        // Reject manifests that take too long or grow past the size limit.
        while ((read = stream.read(buffer)) != -1) {
          plugin.checkNotCancelled(call);
          if (SystemClock.elapsedRealtime() - started > 30000L
              || read > 16384 - output.size()) {
            throw new UpdateException("UPDATE_MANIFEST_INVALID");
          }
          output.write(buffer, 0, read);
        }
        body = output.toByteArray();
      }
      plugin.checkNotCancelled(call);

      JSONTokener tokenizer = new JSONTokener(new String(body, StandardCharsets.UTF_8));
      Object parsed = tokenizer.nextValue();
      // nextClean returns '\0' only at the end of input, so any content after the object, such as
      // a second value, is rejected.
      if (!(parsed instanceof JSONObject) || tokenizer.nextClean() != '\0') {
        throw new UpdateException("UPDATE_MANIFEST_INVALID");
      }
      JSONObject json = (JSONObject) parsed;
      // Copies every top-level key. opt keeps a JSON null as JSONObject.NULL rather than dropping
      // it.
      HashMap<String, Object> raw = new HashMap<>();
      for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
        String key = keys.next();
        raw.put(key, json.opt(key));
      }
      UpdateMetadata metadata = new UpdateMetadata(raw, info.packageName, info.signerSha256);
      synchronized (plugin.lock) {
        plugin.checkNotCancelled(call);
        // Compares the manifest against the running SDK level and the installed versionCode.
        if (!metadata.isApplicableTo(android.os.Build.VERSION.SDK_INT, info.versionCode)) {
          plugin.pendingUpdate = null;
          app.plugin.task.JsResult value = new app.plugin.task.JsResult();
          value.g("available", false);
          return value;
        }
        plugin.pendingUpdate = new ManifestInfo(metadata);
        return plugin.pendingUpdate.toJson();
      }
    } finally {
      plugin.disconnectConnection(call, connection);
    }
  }
}
