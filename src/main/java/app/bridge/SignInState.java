/*
 * Mutable state of one sign-in attempt; cancelled is volatile so a cancel set on one thread is
 * visible to others.
 */
package app.bridge;

import android.app.AlertDialog;

import javax.net.ssl.HttpsURLConnection;

public final class SignInState {
  public final app.plugin.task.PluginCall request;
  public volatile boolean cancelled;
  public boolean loaded;
  public boolean started;
  public HttpsURLConnection connection;
  public AlertDialog dialog;

  public SignInState(app.plugin.task.PluginCall request) {
    this.request = request;
  }
}
