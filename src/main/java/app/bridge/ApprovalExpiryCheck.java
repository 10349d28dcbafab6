/*
 * Throws an IOException from checkCancelled once SystemClock.elapsedRealtime() passes the
 * approval's expiresAt, so expiresAt must be an elapsed-realtime value in milliseconds. Both mode
 * branches run the same test.
 */
package app.bridge;

import android.os.SystemClock;

import java.io.IOException;

// Fails once the approval's deadline on the elapsed-realtime clock has passed.
public final class ApprovalExpiryCheck implements CancellationCheck {
  public final int mode;
  public final CachedManifest approval;

  public ApprovalExpiryCheck(CachedManifest approval, int mode) {
    this.mode = mode;
    this.approval = approval;
  }

  @Override
  public final void checkCancelled() throws IOException {
    switch (mode) {
      case 0:
        // The test is strictly greater, so the approval still passes at the exact expiresAt value.
        if (SystemClock.elapsedRealtime() > approval.expiresAt) {
          throw new IOException("Approval expired.");
        }
        return;
      default:
        if (SystemClock.elapsedRealtime() > approval.expiresAt) {
          throw new IOException("Approval expired.");
        }
        return;
    }
  }
}
