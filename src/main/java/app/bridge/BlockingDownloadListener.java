/*
 * Refuses every download the web view starts by showing DOWNLOAD_BLOCKED in the ManagedWebView;
 * the URL and metadata are ignored.
 */
package app.bridge;

import android.webkit.DownloadListener;

public final class BlockingDownloadListener implements DownloadListener {
  public final ManagedWebView notebook;

  public BlockingDownloadListener(ManagedWebView notebook) {
    this.notebook = notebook;
  }

  @Override
  public void onDownloadStart(
      String url,
      String userAgent,
      String contentDisposition,
      String mimeType,
      long contentLength) {
    notebook.showError("DOWNLOAD_BLOCKED");
  }
}
