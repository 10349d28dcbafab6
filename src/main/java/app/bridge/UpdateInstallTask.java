/*
 * Installs a downloaded update in three stages chosen by kind. Kind 0 marks the call started and
 * moves to the executor, and kind 1 verifies the file there and posts the last stage to the UI
 * thread. Any other kind runs under plugin.lock: it rechecks cancellation and staleness, opens the
 * unknown-sources settings when install permission is missing, and otherwise records an approval
 * keyed by the content URI before launching the installer. Every stage sends its exceptions to
 * failUpdate with UPDATE_INSTALL_FAILED as the fallback code.
 */
package app.bridge;

import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import cn.velvevo.calendar.CalendarUpdaterPlugin;

public final class UpdateInstallTask implements Runnable {
  public final int kind;
  public final CalendarUpdaterPlugin plugin;
  public final SignInState call;
  public final DownloadRecord updateInfo;

  public UpdateInstallTask(CalendarUpdaterPlugin plugin, SignInState call, DownloadRecord updateInfo, int kind) {
    this.kind = kind;
    this.plugin = plugin;
    this.call = call;
    this.updateInfo = updateInfo;
  }

  @Override
  public final void run() {
    switch (kind) {
      case 0 -> {
        synchronized (plugin.lock) {
          // started is written under plugin.lock, the same lock the final stage holds while it
          // checks the call.
          call.started = true;
        }
        plugin.executor.execute(new UpdateInstallTask(plugin, call, updateInfo, 1));
      }
      case 1 -> {
        try {
          plugin.verifyDownload(call, updateInfo.file, updateInfo.info);
          // Verification runs on the executor, and the UI-thread stage is posted only after it
          // passes, so a failed check never reaches startActivity.
          plugin.a.b.runOnUiThread(new UpdateInstallTask(plugin, call, updateInfo, 2));
        } catch (Exception failure) {
          plugin.failUpdate(call, failure, "UPDATE_INSTALL_FAILED");
        }
      }
      default -> {
        try {
          synchronized (plugin.lock) {
            plugin.checkNotCancelled(call);
            // This is an identity comparison. If a different download was staged meanwhile, or the
            // URL no longer passes isUrlTrusted, this run is treated as stale.
            if (plugin.stagedDownload != updateInfo
                || !plugin.isUrlTrusted()) {
              throw new UpdateException("UPDATE_STALE");
            }
            // From API 26 on, installing packages needs a per-app user grant. Without it, the user
            // is sent to settings and the call completes with permissionRequired instead of
            // failing.
            if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && !plugin.a.b.getPackageManager().canRequestPackageInstalls())) {
              Intent settings =
                  new Intent(
                      Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                      Uri.parse("package:" + plugin.a.b.getPackageName()));
              plugin.a.b.startActivity(settings);
              app.plugin.task.JsResult result = new app.plugin.task.JsResult();
              result.g("permissionRequired", true);
              result.g("openedSettings", true);
              plugin.completeUpdate(call, result);
              return;
            }
            // The authority is the package name plus ".updater". getUriForFile throws
            // IllegalArgumentException unless a FileProvider with that authority covers the file's
            // location.
            Uri contentUri =
                FileProvider.getUriForFile(
                    plugin.a.b,
                    plugin.a.b.getPackageName() + ".updater",
                    updateInfo.file);
            Intent install =
                new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(contentUri, "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // The URI is also set as ClipData so that the read grant flag applies to it.
            install.setClipData(
                ClipData.newRawUri("Verified application update", contentUri));
            synchronized (CalendarUpdaterPlugin.approvals) {
              long now = SystemClock.elapsedRealtime();
              // Drop expired grants before recording the new one.
              for (var iterator = CalendarUpdaterPlugin.approvals.values().iterator(); iterator.hasNext(); ) {
                CachedManifest grant = iterator.next();
                // Expiry is judged against elapsedRealtime, so expiresAt must come from that same
                // clock.
                if (grant.expiresAt < now) iterator.remove();
              }
              CalendarUpdaterPlugin.approvals.put(
                  contentUri.toString(),
                  new CachedManifest(updateInfo.info));
            }
            plugin.a.b.startActivity(install);
            // used is set only after startActivity returns. If startActivity throws, the record
            // stays unused and the catch fails the call.
            updateInfo.used = true;
            app.plugin.task.JsResult result = new app.plugin.task.JsResult();
            result.g("started", true);
            plugin.completeUpdate(call, result);
          }
        } catch (Exception failure) {
          plugin.failUpdate(call, failure, "UPDATE_INSTALL_FAILED");
        }
      }
    }
  }
}
