/*
 * Plays two roles, picked by kind. As a callback, kind 1 starts a manifest fetch and any other
 * kind starts a kind-0 version task, both with UPDATE_MANIFEST_INVALID as the failure code. As a
 * task, run reports the installed package, its version, its signer hash, the SDK level and whether
 * package installs are allowed.
 */
package app.bridge;

import android.content.pm.PackageManager;
import android.os.Build;

import cn.velvevo.calendar.CalendarUpdaterPlugin;

import java.security.NoSuchAlgorithmException;

public final class VersionInfoTask implements AuthenticatedJsonTask, ManifestCallback {
  public final int kind;
  public final CalendarUpdaterPlugin plugin;

  public VersionInfoTask(CalendarUpdaterPlugin plugin, int kind) {
    this.kind = kind;
    this.plugin = plugin;
  }

  @Override
  public void accept(SignInState call) {
    switch (kind) {
      case 1 -> plugin.startDownload(call, "UPDATE_MANIFEST_INVALID", new UpdateManifestTask(plugin, call));
      default -> plugin.startDownload(call, "UPDATE_MANIFEST_INVALID", new VersionInfoTask(plugin, 0));
    }
  }

  @Override
  public app.plugin.task.JsResult run() throws PackageManager.NameNotFoundException, NoSuchAlgorithmException, UpdateException {
    AccessTokenInfo info = CalendarUpdaterPlugin.getSelfInfo(plugin.a.b);
    // Below API 26 there is no per-app install grant to check, so canInstall is true.
    boolean canInstall =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.O
            || plugin.a.b.getPackageManager().canRequestPackageInstalls();
    app.plugin.task.JsResult result = new app.plugin.task.JsResult();
    result.f("packageName", info.packageName);
    result.f("versionName", info.versionName);
    result.d("versionCode", info.versionCode);
    result.f("signerSha256", info.signerSha256);
    result.g("updatesEnabled", true);
    result.c("sdkVersion", Build.VERSION.SDK_INT);
    result.g("canInstallPackages", canInstall);
    return result;
  }
}
