/*
 * Pairs an update's metadata with its downloaded file, a random UUID nonce and a mutable used
 * flag.
 */
package app.bridge;

import java.io.File;
import java.util.UUID;

public final class DownloadRecord {
  public boolean used;
  public final String nonce = UUID.randomUUID().toString();
  public final UpdateMetadata info;
  public final File file;

  public DownloadRecord(UpdateMetadata info, File file) {
    this.info = info;
    this.file = file;
  }
}
