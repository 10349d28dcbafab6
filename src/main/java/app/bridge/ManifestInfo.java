/*
 * Holds UpdateMetadata under a random manifestId together with its elapsedRealtime creation time,
 * and converts it into a JsResult for the caller.
 */
package app.bridge;

import android.os.SystemClock;

import java.util.UUID;

public final class ManifestInfo {
  public final String manifestId = UUID.randomUUID().toString();
  public final long createdAt = SystemClock.elapsedRealtime();
  public final UpdateMetadata info;

  public ManifestInfo(UpdateMetadata info) {
    this.info = info;
  }

  /**
   * Always reports available=true and schemaVersion 1 beside the id and metadata fields; createdAt
   * is left out.
   */
  public app.plugin.task.JsResult toJson() {
    app.plugin.task.JsResult result = new app.plugin.task.JsResult();
    result.g("available", true);
    result.f("manifestId", manifestId);
    result.c("schemaVersion", 1);
    result.f("packageName", info.packageName);
    result.f("versionName", info.versionName);
    result.c("versionCode", info.versionCode);
    result.c("minSdk", info.minSdk);
    result.d("size", info.size);
    result.f("sha256", info.sha256);
    result.f("apkUrl", info.apkUrl);
    result.f("releaseNotes", info.releaseNotes);
    result.f("signerSha256", info.signerSha256);
    return result;
  }
}
