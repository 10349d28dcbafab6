/*
 * Receives the running total of bytes written so far.
 */
package app.bridge;

public interface ProgressListener {
    void onProgress(long writtenBytes);
}
