/*
 * Wraps an UpdateMetadata with an expiry ten minutes after creation on the elapsedRealtime clock.
 */
package app.bridge;

import android.os.SystemClock;

public final class CachedManifest {
  public final long expiresAt = SystemClock.elapsedRealtime() + 600000L;
  public final UpdateMetadata manifest;

  public CachedManifest(UpdateMetadata manifest) {
    this.manifest = manifest;
  }
}
