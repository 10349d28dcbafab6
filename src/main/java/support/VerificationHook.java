package support;

import app.bridge.ProgressListener;

/**
 * Progress listener for the verification passes, chosen by mode. Modes 3 (re-hash of a staged
 * download) and 4 (the provider's snapshot copies) report no progress.
 */
public final class VerificationHook implements ProgressListener {
    public final int mode;

    public VerificationHook(int mode) {
        this.mode = mode;
    }

    @Override
    public void onProgress(long writtenBytes) {
    }
}
