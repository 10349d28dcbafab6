/*
 * Two unrelated jobs share three untyped fields, and what those fields hold depends on which entry
 * point is called. onPermissionResult answers a WebView geolocation prompt from a permission
 * outcome. run() downloads an update APK described by a manifest and checks it against this app's
 * package, signer and version rules. It streams the APK into a private incoming file under size
 * and hash checks, verifies it, moves it into the ready directory as the plugin's staged download,
 * and returns its id and version. Cancellation checks and the staged download are handled under
 * the plugin lock, and temporary files are removed on every exit.
 */
package app.plugin.task;

import android.content.pm.PackageManager;
import android.os.Build;
import android.os.SystemClock;
import android.webkit.GeolocationPermissions;

import app.bridge.AccessTokenInfo;
import app.bridge.AuthenticatedJsonTask;
import app.bridge.DownloadRecord;
import app.bridge.InvalidUpdateMetadataException;
import app.bridge.ManifestInfo;
import app.bridge.SignInState;
import app.bridge.UpdateException;
import app.bridge.UpdateMetadata;
import app.bridge.UpdateUtils;
import app.bridge.UpdateWaitTask;
import app.download.DownloadProgressListener;
import com.getcapacitor.PermissionHelper;
import com.android.apksig.apk.ApkFormatException;

import cn.velvevo.calendar.CalendarUpdaterPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URISyntaxException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;

public final class DownloadUpdateTask implements PermissionListener, AuthenticatedJsonTask {

    /**
     * The permission path expects a WebChromeHandler, a geolocation callback and an origin string.
     * The run() path expects a plugin, a sign-in state and a manifest.
     */
    public final Object context, callback, origin;

    public DownloadUpdateTask(final Object context, final Object callback, final Object origin) {
        this.context = context;
        this.callback = callback;
        this.origin = origin;
    }

    @Override
    public void onPermissionResult(final Boolean granted) {
        final WebChromeHandler context = (WebChromeHandler) this.context;
        final GeolocationPermissions.Callback callback = (GeolocationPermissions.Callback) this.callback;
        final String origin = (String) this.origin;
        // The third invoke argument is retain, which is false in every branch, so the choice is
        // not remembered for later prompts.
        if (granted) callback.invoke(origin, true, false); else {
            // Approximate location is enough to grant the prompt on Android 12+
            final String coarseLocation = "android.permission.ACCESS_COARSE_LOCATION";
            final String[] permissions = new String[] { coarseLocation };
            if (Build.VERSION.SDK_INT >= 31 && PermissionHelper.hasPermissions(context.a.b, permissions)) {
                callback.invoke(origin, true, false);
            } else
                callback.invoke(origin, false, false);
        }
    }

    @Override
    public JsResult run() throws PackageManager.NameNotFoundException, IOException, URISyntaxException, NoSuchAlgorithmException, CertificateEncodingException, UpdateException, InvalidUpdateMetadataException, ApkFormatException {
        final CalendarUpdaterPlugin plugin = (CalendarUpdaterPlugin) context;
        final SignInState state = (SignInState) callback;
        final ManifestInfo manifest = (ManifestInfo) origin;
        final UpdateMetadata metadata = manifest.info;
        final AccessTokenInfo self = CalendarUpdaterPlugin.getSelfInfo(plugin.a.b);
        // Metadata for another package or signer, or metadata that does not apply to the current
        // SDK level and installed version code, is rejected as stale.
        if (!(metadata.packageName.equals(self.packageName)) || !(metadata.signerSha256.equals(self.signerSha256)) || !(metadata.isApplicableTo(Build.VERSION.SDK_INT, self.versionCode))) {
            throw new UpdateException("UPDATE_STALE");
        }
        // Any previously staged download is released before a new one starts, and only if this
        // request has not been cancelled.
        synchronized (plugin.lock) {
            plugin.checkNotCancelled(state); plugin.releaseStagedDownload();
        }
        plugin.deleteStaleFiles(); final File incoming = CalendarUpdaterPlugin.getPrivateDir(plugin.a.b, "incoming");
        // For the space check below, a 100 MiB update needs 100 × 2 + 32 = 232 MiB usable in the
        // incoming directory.
        final File ready = CalendarUpdaterPlugin.getPrivateDir(plugin.a.b, "ready"); final JsResult result;
        // Room for the download and its staged copy, plus a 32 MiB margin
        if (incoming.getUsableSpace() < metadata.size * 2L + 1024L * 1024L * 32L) throw new UpdateException("UPDATE_DOWNLOAD_FAILED");
        // Random names keep each attempt's files apart from leftovers of earlier attempts.
        final File partFile = new File(incoming, "download-" + UUID.randomUUID() + ".part");
        final File apkFile = new File(ready, "update-" + UUID.randomUUID() + ".apk"); boolean stagedReady = false;
        final HttpsURLConnection connection = plugin.openConnection(state, metadata.apkUrl, "application/vnd.android.package-archive");
        try {
            // Only HTTP 200 is accepted, and cancellation is checked again once the response
            // arrives.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) throw new UpdateException("UPDATE_DOWNLOAD_FAILED"); plugin.checkNotCancelled(state);
            final String encoding = connection.getContentEncoding();
            // Any encoding other than identity would make the received bytes differ from the
            // declared size and hash.
            if (encoding != null && !"identity".equalsIgnoreCase(encoding)) throw new UpdateException("UPDATE_DOWNLOAD_FAILED");
            final long contentLength = connection.getContentLengthLong();
            // A length of -1 means the server did not send one, which is allowed. Otherwise it
            // must equal the declared size.
            if (contentLength != -1L && contentLength != metadata.size) throw new UpdateException("UPDATE_DOWNLOAD_FAILED"); final long startedAt = SystemClock.elapsedRealtime();
            // A one-element array serves as a mutable counter that can be handed to the progress
            // listener.
            final long[] totalWritten = new long[] { 0L }; plugin.sendProgress(0L, metadata.size, "downloading");
            try (final InputStream input = connection.getInputStream(); final FileOutputStream output = new FileOutputStream(partFile)) {
                // The copy is checked against the declared size and SHA-256. The wait task is
                // given the start time, and the listener reports progress.
                UpdateUtils.copyVerified(input, output, metadata.size, metadata.sha256, new UpdateWaitTask(plugin, state, startedAt), new DownloadProgressListener(plugin, totalWritten, metadata, state));
                // Forcing the bytes to disk before verification and the rename means a later crash
                // cannot leave a truncated staged file.
                output.getFD().sync();
            }
            plugin.checkNotCancelled(state); plugin.verifyDownload(state, partFile, metadata);
            synchronized (plugin.lock) {
                // This is the last cancellation check, made under the lock so that a cancel cannot
                // slip in between the check and the staging.
                plugin.checkNotCancelled(state);
                if (!partFile.renameTo(apkFile)) throw new UpdateException("UPDATE_DOWNLOAD_FAILED");
                // Setting stagedReady stops the finally block from deleting the APK now that the
                // plugin owns it.
                plugin.stagedDownload = new DownloadRecord(metadata, apkFile); stagedReady = true;
                plugin.sendProgress(metadata.size, metadata.size, "verified"); result = new JsResult(); result.putBoolean("ready", true);
                // The updateId returned to the caller is the nonce of the new download record.
                result.putString("updateId", plugin.stagedDownload.nonce); result.putNumber("versionCode", metadata.versionCode); result.putString("versionName", metadata.versionName);
            }
        } finally {
            // The staged APK is kept only once it has been handed over
            plugin.disconnectConnection(state, connection); plugin.deleteFileQuietly(partFile);
            if (!stagedReady) plugin.deleteFileQuietly(apkFile);
        }
        // The result is reached only if the try block completes. Any exception propagates after
        // the cleanup.
        return result;
    }
}
