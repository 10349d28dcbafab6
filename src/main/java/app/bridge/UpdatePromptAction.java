/*
 * ManifestCallback that asks the user to confirm the next update step. Mode 0 confirms installing
 * the staged download, and any other mode confirms downloading the pending manifest. Each first
 * checks under plugin.lock that the caller's id still matches the current record, and throws
 * UPDATE_STALE if not. The record is copied to a local under the lock, and the dialog is shown
 * outside the lock with that snapshot, which its confirm action carries on.
 */
package app.bridge;

import android.os.SystemClock;

import cn.velvevo.calendar.CalendarUpdaterPlugin;

public final class UpdatePromptAction implements ManifestCallback {
    public final int mode;
    public final CalendarUpdaterPlugin plugin;
    public final app.plugin.task.PluginCall callback;

    public UpdatePromptAction(CalendarUpdaterPlugin plugin, app.plugin.task.PluginCall callback, int mode) {
        this.mode = mode;
        this.plugin = plugin;
        this.callback = callback;
    }

    @Override
    public void accept(SignInState request) throws UpdateException {
        switch (mode) {
            case 0: {
                DownloadRecord download;
                synchronized (plugin.lock) {
                    download = plugin.stagedDownload;
                    // A null from callback.f for "updateId" never equals the nonce, so it also
                    // counts as stale.
                    if (download == null || !download.nonce.equals(callback.f("updateId", null))) {
                        throw new UpdateException("UPDATE_STALE");
                    }
                }
                // Title, message with the version name, and button label are fixed strings;
                // confirming runs UpdateInstallTask in mode 0 with this download.
                plugin.showConfirmDialog(request, "\u5b89\u88c5\u66f4\u65b0",
                        "\u786e\u8ba4\u5b89\u88c5\u5929\u8c61\u4e07\u5e74\u5386 " + download.info.versionName
                                + "\uff1f\u5c06\u8fdb\u5165\u7cfb\u7edf\u5b89\u88c5\u786e\u8ba4\u754c\u9762\u3002", "\u7ee7\u7eed",
                        new UpdateInstallTask(plugin, request, download, 0));
                return;
            }
            default: {
                ManifestInfo manifest;
                synchronized (plugin.lock) {
                    manifest = plugin.pendingUpdate;
                    // A manifest older than 600000 ms (ten minutes) by elapsedRealtime is stale
                    // even when its id matches.
                    if (manifest == null || !manifest.manifestId.equals(callback.f("manifestId", null))
                            || SystemClock.elapsedRealtime() - manifest.createdAt > 600000L) {
                        throw new UpdateException("UPDATE_STALE");
                    }
                }
                plugin.showConfirmDialog(request, "\u4e0b\u8f7d\u66f4\u65b0",
                        "\u786e\u8ba4\u4e0b\u8f7d\u5929\u8c61\u4e07\u5e74\u5386 " + manifest.info.versionName + "\uff1f\u4e0b\u8f7d\u4e0d\u4f1a\u81ea\u52a8\u5b89\u88c5\u3002", "\u4e0b\u8f7d",
                        new androidx.emoji2.text.PluginStepTask(plugin, request, manifest, 3));
                return;
            }
        }
    }
}
