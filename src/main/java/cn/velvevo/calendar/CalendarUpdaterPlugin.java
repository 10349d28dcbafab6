/*
 * Checks, downloads, verifies and serves self-updates of the running app, with a FileProvider that
 * re-verifies the APK before handing it out. Plugin methods go through runApiCall, and downloads
 * run as PluginTasks on a single-thread executor, so only one runs at a time. The cancelled flag,
 * activeUpdate, stagedDownload, pendingUpdate and each SignInState's fields are changed under
 * `lock`. completeUpdate and failUpdate set `loaded`, so each operation is resolved or rejected
 * once. An APK passes only if its content digest matches, it has one v2/v3 signer whose
 * certificate SHA-256 equals both the running app's and the metadata's, and its package name,
 * version and minSdk match the metadata.
 */
package cn.velvevo.calendar;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.system.Os;
import android.system.OsConstants;

import androidx.activity.DeferredTask;
import androidx.activity.TargetTask;
import androidx.core.content.FileProvider;

import support.VerificationHook;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.util.HashMap;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

import app.plugin.task.DialogClickHandler;
import app.plugin.task.Plugin;
import app.plugin.task.PluginCall;
import app.plugin.task.PluginMethod;
import app.plugin.task.PluginTask;
import app.plugin.task.JsResult;

import app.plugin.annotation.PluginAnnotation;

import app.bridge.AccessTokenInfo;
import app.bridge.ApprovalExpiryCheck;
import app.bridge.AuthenticatedJsonTask;
import app.bridge.ManifestCallback;
import app.bridge.DownloadRecord;
import app.bridge.InvalidUpdateMetadataException;
import app.bridge.ManifestInfo;
import app.bridge.NullOutputStream;
import app.bridge.SignInState;
import app.bridge.CachedManifest;
import app.bridge.UpdateCancelListener;
import app.bridge.UpdateConfirmListener;
import app.bridge.UpdateException;
import app.bridge.UpdateManifestTask;
import app.bridge.UpdateMetadata;
import app.bridge.UpdatePromptAction;
import app.bridge.UpdateUtils;
import app.bridge.VersionInfoTask;

import apk.ManifestAttributes;

import com.android.apksig.ApkVerifier;
import com.android.apksig.apk.ApkFormatException;
import com.android.apksig.apk.ApkUtils;
import com.android.apksig.util.DataSource;
import com.android.apksig.util.DataSources;

@PluginAnnotation(name = "CalendarUpdater")
public class CalendarUpdaterPlugin extends Plugin {
    /**
     * Keyed by content URI string and shared by every plugin and provider instance; openFile reads
     * it while synchronized on the map itself and serves a URI only while its entry's expiresAt is
     * still ahead.
     */
    public static final HashMap<String, CachedManifest> approvals = new HashMap<>();
    /**
     * One thread, so a download and the task queued by k() run one after the other in submission
     * order; after e() calls shutdownNow, any further execute call is rejected.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Monitor for the cancel flag, the active operation and its connection, dialog and state
     * flags, so e(), the executor thread and dialog callbacks see one consistent state.
     */
    public final Object lock = new Object();
    /**
     * A downloaded file waiting to be used; releaseStagedDownload deletes it unless it is marked
     * used.
     */
    public DownloadRecord stagedDownload;
    /**
     * Only this operation may keep going: checkNotCancelled fails every other operation as
     * superseded.
     */
    public SignInState activeUpdate;
    public ManifestInfo pendingUpdate;

    /**
     * Once e() sets this, checkNotCancelled, completeUpdate and failUpdate treat every operation
     * as cancelled.
     */
    public boolean cancelled;

    /**
     * Rejects a v1-only signature and any result with zero or several signer certificates, then
     * compares the hex SHA-256 of the single certificate's encoding with `expected` as an exact
     * string. Every failure gives the same UPDATE_DOWNLOAD_FAILED code.
     */
    public static void verifySigner(ApkVerifier.Result r, String expected)
            throws NoSuchAlgorithmException, CertificateEncodingException, UpdateException {
        if (!r.isVerified() || (!r.isVerifiedUsingV2Scheme() && !r.isVerifiedUsingV3Scheme()) || r.getSignerCertificates() == null || r.getSignerCertificates().size() != 1)
            throw new UpdateException("UPDATE_DOWNLOAD_FAILED");
        if (!UpdateUtils.toHex(MessageDigest.getInstance("SHA-256").digest(r.getSignerCertificates().get(0).getEncoded())).equals(expected))
            throw new UpdateException("UPDATE_DOWNLOAD_FAILED");
    }

    /**
     * Builds the identity that downloads are checked against: package name, versionName, version
     * code and the hex SHA-256 of the one signing certificate. Signer rotation history is not
     * read; only the current signers count.
     */
    public static AccessTokenInfo getSelfInfo(Context c)
            throws PackageManager.NameNotFoundException, NoSuchAlgorithmException, UpdateException {
        PackageManager pm = c.getPackageManager();
        String name = c.getPackageName();

        // GET_SIGNING_CERTIFICATES and signingInfo exist only from API 28, so older devices fall
        // back to the signatures array.
        PackageInfo p = pm.getPackageInfo(name, Build.VERSION.SDK_INT >= 28 ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES);
        Signature[] s = null;
        if (Build.VERSION.SDK_INT >= 28) {
            if (p.signingInfo == null || p.signingInfo.hasMultipleSigners())
                throw new UpdateException("UPDATE_MANIFEST_INVALID");
            s = p.signingInfo.getApkContentsSigners();
        } else
            s = p.signatures;
        if (s == null || s.length != 1)
            throw new UpdateException("UPDATE_MANIFEST_INVALID");
        long v = (Build.VERSION.SDK_INT >= 28 ? p.getLongVersionCode() : p.versionCode);
        // The long version code must fit in a positive int: for example, versionCodeMajor 1 with
        // versionCode 5 gives 4294967301, which is rejected here.
        if (v <= 0 || v > Integer.MAX_VALUE)
            throw new UpdateException("UPDATE_MANIFEST_INVALID");
        return new AccessTokenInfo(name, p.versionName, v,
                UpdateUtils.toHex(MessageDigest.getInstance("SHA-256").digest(s[0].toByteArray())));
    }

    /**
     * Only "incoming" and "ready" are allowed, under filesDir/calendar-updates. Canonical and
     * absolute paths must match, so a symlinked parent or child directory fails. The directory is
     * created if missing, and a plain file in its place makes mkdirs fail and throws.
     */
    public static File getPrivateDir(Context c, String name) throws IOException {
        if (!"incoming".equals(name) && !"ready".equals(name))
            throw new IOException("Invalid private directory.");
        File files = c.getFilesDir().getCanonicalFile();
        File cache = new File(files, "calendar-updates");
        File dir = new File(cache, name);
        if (!cache.getCanonicalFile().equals(cache.getAbsoluteFile()) || !dir.getCanonicalFile().equals(dir.getAbsoluteFile()) || (!dir.isDirectory() && !dir.mkdirs()))
            throw new IOException("Private update directory unavailable.");
        return dir;
    }

    /**
     * An operation is dead when the plugin is cancelled, the operation was cancelled or already
     * settled, or another operation replaced it. The flags are read under the lock, and the
     * exception is thrown after the lock is released.
     */
    public final void checkNotCancelled(SignInState operation) throws UpdateException {
        boolean canceled;
        synchronized (lock) {
            canceled = cancelled || operation.cancelled || operation.loaded || activeUpdate != operation;
        }

        if (canceled)
            throw new UpdateException("UPDATE_CANCELLED");

    }

    /**
     * The connection is dropped outside the lock, and the field is cleared only if it still holds
     * this connection, so a newer connection stored on the operation is kept.
     */
    public final void disconnectConnection(SignInState operation, HttpsURLConnection current) {
        current.disconnect();
        synchronized (lock) {
            if (operation.connection == current)
                operation.connection = null;
        }
    }

    public final boolean isUrlTrusted() {
        try {
            if (this.a.config.serverUrl != null)
                return false;
            String url = this.a.k.getUrl();
            if (url == null)
                return false;
            URI requested = new URI(url);
            URI trusted = new URI(this.a.appUrl);
            return ("https".equals(trusted.getScheme()) || "http".equals(trusted.getScheme()))
                    && trusted.getScheme().equals(requested.getScheme())
                    && trusted.getHost().equals(requested.getHost())
                    && trusted.getPort() == requested.getPort() && requested.getUserInfo() == null;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The URL is checked by UpdateUtils.verifyApkUrl before a connection object is created. The
     * cast needs an https URL, and nothing is sent until the caller connects.
     */
    public final HttpsURLConnection openConnection(SignInState operation, String url, String accept) throws IOException, URISyntaxException, UpdateException, InvalidUpdateMetadataException {
        String path = new URI(url).getRawPath();
        UpdateUtils.verifyApkUrl(url, path);
        HttpsURLConnection connection = (HttpsURLConnection) new URL(url).openConnection();
        // With redirects off, the request can only reach the URL that was just checked.
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(20000);
        connection.setUseCaches(false);
        connection.setRequestMethod("GET");
        connection.setRequestProperty("Accept", accept);
        // Asking for identity encoding keeps the body from being compressed, so the bytes read are
        // the file's bytes and can be counted against its expected size.
        connection.setRequestProperty("Accept-Encoding", "identity");
        connection.setRequestProperty("Cookie", "");
        // Checking and storing under one lock means either e() finds the connection and
        // disconnects it, or this call sees the cancellation and throws without storing it.
        synchronized (lock) {
            checkNotCancelled(operation);
            operation.connection = connection;
        }

        return connection;
    }

    /**
     * Every managed file in incoming is deleted whatever its age, because a partial download is
     * never reused. In ready, only files older than 24 hours (86,400,000 ms) are deleted, and a
     * file whose timestamp is in the future is kept.
     */
    public final void deleteStaleFiles() throws IOException {
        long now = System.currentTimeMillis();
        for (String directoryName : new String[]{"incoming", "ready"}) {
            File[] files = getPrivateDir(a.b, directoryName).listFiles();
            if (files == null) continue;
            for (File file : files) {
                if ("incoming".equals(directoryName) || (now >= file.lastModified() && now - file.lastModified() > 24L * 60L * 60L * 1000L))
                    deleteFileQuietly(file);
            }
        }
    }

    /**
     * isManagedFile limits deletion to this plugin's own file names. Failures and a false result
     * from delete are ignored, so cleanup never interrupts the caller.
     */
    public final void deleteFileQuietly(File file) {
        try {
            if (isManagedFile(file) && file.isFile())
                file.delete();
        } catch (Exception ignored) {
        }
    }

    /**
     * The reference is cleared even when the file is kept because it was used.
     */
    public final void releaseStagedDownload() {
        if (stagedDownload != null && !stagedDownload.used)
            deleteFileQuietly(stagedDownload.file);
        stagedDownload = null;
    }

    /**
     * Rejects null and any path whose absolute form differs from its canonical form, such as one
     * with symlinks or "..". The name must fit the directory's pattern, as openFile's "download-"
     * + UUID + ".part" does, since a random UUID string is 36 hex and hyphen characters.
     */
    public final boolean isManagedFile(File file) throws IOException {
        if (file == null || !file.getAbsoluteFile().equals(file.getCanonicalFile()))
            return false;
        File parent = file.getParentFile();
        return (parent.equals(getPrivateDir(a.b, "incoming")) && file.getName().matches("download-[0-9a-f-]{36}\\.part"))
                || (parent.equals(getPrivateDir(a.b, "ready")) && file.getName().matches("update-[0-9a-f-]{36}\\.apk"));
    }

    /**
     * Sends an "updateProgress" event to listeners with the byte counts and status.
     */
    public final void sendProgress(long downloaded, long total, String status) {
        JsResult data = new JsResult();
        data.putLong("downloaded", downloaded);
        data.putLong("total", total);
        data.putString("status", status);
        notifyListeners("updateProgress", data, false);
    }

    /**
     * Called more than once, it does nothing after the first settle. If cancellation happened
     * after the work finished, the call is rejected as cancelled rather than resolved.
     */
    public final void completeUpdate(SignInState operation, JsResult result) {
        synchronized (lock) {
            if (operation.loaded)
                return;
            if (operation.cancelled || cancelled) {
                failUpdate(operation, new UpdateException("UPDATE_CANCELLED"), "UPDATE_CANCELLED");
                return;
            }
            operation.loaded = true;
            if (activeUpdate == operation) activeUpdate = null;
            operation.request.resolve(result);
        }
    }

    /**
     * The error code is chosen in order: cancellation first, then an UpdateException's detail,
     * then UPDATE_OFFLINE for any IOException, else the fallback. For example, a read timeout
     * during a live download yields UPDATE_OFFLINE. Every rejection carries the same generic
     * message.
     */
    public final void failUpdate(SignInState operation, Exception error, String fallback) {
        synchronized (lock) {
            if (operation.loaded)
                return;
            operation.loaded = true;
            if (activeUpdate == operation) activeUpdate = null;
            String code = fallback;
            if (operation.cancelled || cancelled)
                code = "UPDATE_CANCELLED";
            else if (error instanceof UpdateException) code = ((UpdateException) error).detail;
            else if (error instanceof IOException) code = "UPDATE_OFFLINE";
            operation.request.reject("Update could not be completed. Please retry.", code, null);
        }
    }

    /**
     * Checks once before building the dialog and again under the lock before storing it, so e()
     * either sees the dialog or this call throws before showing it. show() runs outside the lock.
     */
    public final void showConfirmDialog(SignInState operation, String title, String message, String confirmText, Runnable confirmAction) throws UpdateException {
        checkNotCancelled(operation);
        AlertDialog dialog = new AlertDialog.Builder(a.b)
                .setTitle(title)
                .setMessage(message)
                .setNegativeButton("取消", new DialogClickHandler(this, operation, 1))
                .setPositiveButton(confirmText, new UpdateConfirmListener(this, operation, confirmAction))
                .setOnCancelListener(new UpdateCancelListener(this, operation))
                .create();
        synchronized (lock) {
            checkNotCancelled(operation);
            operation.dialog = dialog;
        }

        dialog.show();
    }

    /**
     * `started` is set under the lock before queuing, so it is already visible when the task
     * begins; the task waits behind any other task on the single thread.
     */
    public final void startDownload(SignInState operation, String url, AuthenticatedJsonTask callback) {
        synchronized (lock) {
            operation.started = true;
        }

        executor.execute(new PluginTask(this, operation, callback, url, 4));
    }

    /**
     * Each plugin method passes its call, the keys it requires and a handler into one PluginTask,
     * which is posted through runOnUiThread.
     */
    public final void runApiCall(PluginCall call, String[] requiredKeys, ManifestCallback handler) {
        a.b.runOnUiThread(new PluginTask(this, call, requiredKeys, handler));
    }

    /**
     * Cheap checks run first: the file must be managed, a regular file, and exactly metadata.size
     * long. Then the whole content is streamed through copyVerified against the metadata digest,
     * and the APK signature is checked. Last, the archive's package info is compared. Cancellation
     * is checked between the slow steps.
     */
    public final void verifyDownload(SignInState operation, File file, UpdateMetadata metadata) throws PackageManager.NameNotFoundException, IOException, NoSuchAlgorithmException, CertificateEncodingException, UpdateException, InvalidUpdateMetadataException, ApkFormatException {
        checkNotCancelled(operation);
        if (!isManagedFile(file) || !file.isFile() || file.length() != metadata.size)
            throw new UpdateException("UPDATE_DOWNLOAD_FAILED");
        try (InputStream content = new FileInputStream(file)) {
            UpdateUtils.copyVerified(content, new NullOutputStream(), metadata.size, metadata.sha256, new UpdateManifestTask(this, operation), new VerificationHook(3));
        }

        // Minimum and maximum checked platform are both the device SDK, so signatures are judged
        // only as this device would judge them.
        ApkVerifier.Result verified = new ApkVerifier.Builder(file).setMinCheckedPlatformVersion(Build.VERSION.SDK_INT).setMaxCheckedPlatformVersion(Build.VERSION.SDK_INT).build().verify();
        checkNotCancelled(operation);
        AccessTokenInfo self = getSelfInfo(a.b);
        // The signer must match both the installed app and the metadata, so metadata cannot name a
        // different key than the one the app ships with.
        verifySigner(verified, self.signerSha256);
        verifySigner(verified, metadata.signerSha256);
        PackageInfo archive = a.b.getPackageManager().getPackageArchiveInfo(file.getAbsolutePath(), 0);
        // An unparseable archive gives null and -1, and the check below rejects it.
        long archiveVersion = archive == null ? -1 : (Build.VERSION.SDK_INT >= 28 ? archive.getLongVersionCode() : archive.versionCode);
        // Example: installed version 41 with metadata 42 passes only if the archive also reports
        // 42 and the same versionName; an archive of 41 fails because it is not newer.
        if (archive == null || archive.applicationInfo == null
                || !metadata.packageName.equals(archive.packageName)
                || !self.packageName.equals(archive.packageName)
                || archiveVersion != metadata.versionCode
                || !metadata.versionName.equals(archive.versionName)
                || archiveVersion <= self.versionCode
                || archive.applicationInfo.minSdkVersion != metadata.minSdk
                || metadata.minSdk > Build.VERSION.SDK_INT)
            throw new UpdateException("UPDATE_DOWNLOAD_FAILED");
        checkNotCancelled(operation);
    }


    /**
     * Cancellation is handled by a DeferredTask posted through runOnUiThread.
     */
    @PluginMethod
    public void cancelDownload(PluginCall call) {
        a.b.runOnUiThread(new DeferredTask(this, call, 7));
    }

    /**
     * Fails unless the call carries "manifestId"; the prompt action then runs with this call.
     */
    @PluginMethod
    public void downloadUpdate(PluginCall c) {
        runApiCall(c, new String[]{"manifestId"}, new UpdatePromptAction(this, c, 1));
    }


    /**
     * Under the lock, marks the plugin and the active operation as cancelled, clears the pending
     * update and drops the staged file. Outside the lock, it disconnects the network connection so
     * a blocked read fails, posts a task for an open dialog, and rejects the operation with
     * UPDATE_CANCELLED. Last, it interrupts the executor.
     */
    @Override
    public final void e() {
        SignInState download;
        synchronized (lock) {
            cancelled = true;
            download = activeUpdate;
            if (download != null)
                download.cancelled = true;
            pendingUpdate = null;
            releaseStagedDownload();
        }

        if (download != null) {
            if (download.connection != null)
                download.connection.disconnect();
            if (download.dialog != null)
                a.b.runOnUiThread(new TargetTask(8, download));
            failUpdate(download, new UpdateException("UPDATE_CANCELLED"), "UPDATE_CANCELLED");
        }

        executor.shutdownNow();
    }

    /**
     * No keys are required; VersionInfoTask mode 2 handles the call.
     */
    @PluginMethod
    public void getAppInfo(PluginCall call) {
        runApiCall(call, new String[0], new VersionInfoTask(this, 2));
    }

    /**
     * No keys are required; the same task type runs in mode 1.
     */
    @PluginMethod
    public void getUpdateManifest(PluginCall call) {
        runApiCall(call, new String[0], new VersionInfoTask(this, 1));
    }

    /**
     * Fails unless the call carries "updateId".
     */
    @PluginMethod
    public void installUpdate(PluginCall call) {
        runApiCall(call, new String[]{"updateId"}, new UpdatePromptAction(this, call, 0));
    }

    /**
     * Queued on the download executor, so it runs after any download already queued.
     */
    @Override
    public final void k() {
        executor.execute(new TargetTask(9, this));
    }

    /**
     * Serves update files only for read and only while an approval is unexpired. Each request
     * copies the source into a private unlinked snapshot, re-verifies that snapshot, and returns a
     * descriptor on it, so the reader gets exactly the bytes that were checked.
     */
    public static class UpdateFileProvider extends FileProvider {
        public static final int defaultFlags = 0;

        @Override
        public final ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Any mode other than "r", such as "rw" or "w", is refused.
            if (!"r".equals(mode))
                throw new FileNotFoundException("Only verified read-only updates are available.");
            CachedManifest approval;
            synchronized (approvals) {
                approval = approvals.get(uri.toString());
                // Expiry uses elapsedRealtime, so changing the wall clock cannot extend an
                // approval.
                if (approval == null || SystemClock.elapsedRealtime() > approval.expiresAt)
                    throw new FileNotFoundException("Update approval expired.");
            }

            ParcelFileDescriptor expectedDescriptor = null;
            FileDescriptor output = null, expected = null;
            File temporary = null;
            try {
                UpdateMetadata metadata = approval.manifest;
                AccessTokenInfo self = getSelfInfo(getContext());
                // The approval is rechecked against the running app before copying, because the
                // app may have been updated since the approval was made.
                if (!metadata.signerSha256.equals(self.signerSha256) || !metadata.packageName.equals(self.packageName) || !metadata.isApplicableTo(Build.VERSION.SDK_INT, self.versionCode))
                    throw new IOException("Stale update.");
                // A random UUID name fits the incoming pattern, so deleteStaleFiles can remove it
                // if it is left behind.
                temporary = new File(getPrivateDir(getContext(), "incoming"), "download-" + UUID.randomUUID() + ".part");
                // O_CREAT with O_EXCL fails if the name already exists, and O_NOFOLLOW refuses a
                // symlink, so this opens a new file.
                output = Os.open(temporary.getAbsolutePath(), OsConstants.O_CREAT | OsConstants.O_EXCL | OsConstants.O_RDWR | OsConstants.O_NOFOLLOW, 256);
                expected = Os.open(temporary.getAbsolutePath(), OsConstants.O_RDONLY | OsConstants.O_NOFOLLOW, 0);
                // Matching inode and device prove both descriptors point to the same file, not one
                // swapped in between the two opens.
                if (Os.fstat(output).st_ino != Os.fstat(expected).st_ino || Os.fstat(output).st_dev != Os.fstat(expected).st_dev)
                    throw new IOException("Snapshot identity changed.");
                // After the name is removed, only the two open descriptors reach the file, so
                // nothing can open or replace it by path.
                Os.remove(temporary.getAbsolutePath());
                // The raw descriptor is closed after the dup, and nulling it stops the finally
                // block from closing it a second time.
                expectedDescriptor = ParcelFileDescriptor.dup(expected);
                Os.close(expected);
                expected = null;
                FileOutputStream snapshot = new FileOutputStream(output);
                // From here on the output descriptor is only released through the snapshot stream.
                output = null;
                // The copy comes from the parent provider's file and is checked against the
                // approved size and digest. sync() writes the data to storage before the re-read.
                try (FileOutputStream snapshotStream = snapshot;
                     ParcelFileDescriptor.AutoCloseInputStream sourceStream = new ParcelFileDescriptor.AutoCloseInputStream(super.openFile(uri, "r"))) {
                    UpdateUtils.copyVerified(sourceStream, snapshotStream, metadata.size, metadata.sha256, new ApprovalExpiryCheck(approval, 0), new VerificationHook(4));
                    snapshot.getFD().sync();
                }
                // Re-read the snapshot through a duplicate descriptor and check its signature and manifest.
                ParcelFileDescriptor verificationDescriptor = ParcelFileDescriptor.dup(expectedDescriptor.getFileDescriptor());
                // A dup shares the file offset with expectedDescriptor, so closing this stream
                // leaves the returned descriptor open, but its reads move the shared offset.
                try (ParcelFileDescriptor.AutoCloseInputStream verification = new ParcelFileDescriptor.AutoCloseInputStream(verificationDescriptor)) {
                    UpdateUtils.copyVerified(verification, new NullOutputStream(), metadata.size, metadata.sha256, new ApprovalExpiryCheck(approval, 1), new VerificationHook(4));
                    // The hash pass left the offset at the end, and the APK verifier needs to read
                    // from the start.
                    verification.getChannel().position(0);
                    FileChannel channel = verification.getChannel();
                    DataSource source = DataSources.asDataSource(channel);
                    ApkVerifier.Result verified = new ApkVerifier.Builder(source).setMinCheckedPlatformVersion(Build.VERSION.SDK_INT).setMaxCheckedPlatformVersion(Build.VERSION.SDK_INT).build().verify();
                    verifySigner(verified, metadata.signerSha256);
                    ByteBuffer manifest = ApkUtils.getAndroidManifest(source);
                    // Each parse gets a duplicate() buffer so one read's position does not affect
                    // the next.
                    if (!metadata.packageName.equals(ApkUtils.getPackageNameFromBinaryAndroidManifest(manifest.duplicate())))
                        throw new IOException("Snapshot package metadata does not match.");
                    ByteBuffer versionBuffer = manifest.duplicate();
                    int versionCode = ManifestAttributes.attributeValue(versionBuffer, "manifest", android.R.attr.versionCode);
                    long versionCodeMajor = 0L;
                    try {
                        ((Buffer) versionBuffer).rewind();
                        versionCodeMajor = ManifestAttributes.attributeValue(versionBuffer, "manifest", android.R.attr.versionCodeMajor);
                    } catch (ApkFormatException ignored) {
                        // versionCodeMajor is optional; it stays 0 when absent
                    }
                    // The major part fills the high 32 bits: major 1 with versionCode 5 gives
                    // 4294967301, which must equal metadata.versionCode.
                    if (metadata.versionCode != (versionCodeMajor << 32 | versionCode)
                            || metadata.minSdk != ApkUtils.getMinSdkVersionFromBinaryAndroidManifest(manifest.duplicate()))
                        throw new IOException("Snapshot package metadata does not match.");
                }

                // The copy can take time, so expiry and the app's signer and version are checked
                // again just before the file is handed over.
                self = getSelfInfo(getContext());
                if (SystemClock.elapsedRealtime() > approval.expiresAt
                        || !metadata.signerSha256.equals(self.signerSha256)
                        || !metadata.isApplicableTo(Build.VERSION.SDK_INT, self.versionCode))
                    throw new IOException("Stale update.");
                // The verification reads moved the shared offset, so the caller would read from
                // the end unless it is reset here.
                Os.lseek(expectedDescriptor.getFileDescriptor(), 0, OsConstants.SEEK_SET);
                // The path was already removed, so this delete does nothing; nulling it stops the
                // finally block from trying again.
                temporary.delete();
                temporary = null;
                ParcelFileDescriptor result = expectedDescriptor;
                // Ownership passes to the caller, and nulling stops the finally block from closing
                // the returned descriptor.
                expectedDescriptor = null;
                return result;
            } catch (Exception e) {
                // Every failure, including an expired approval or a signer mismatch, becomes one
                // FileNotFoundException with the same message.
                throw new FileNotFoundException("Update did not pass verification.");
            } finally {
                // Closes only what is still owned and removes the name if it still exists,
                // ignoring errors during cleanup.
                if (expectedDescriptor != null) try {
                    expectedDescriptor.close();
                } catch (Exception ignored) {
                }
                if (expected != null) try {
                    Os.close(expected);
                } catch (Exception ignored) {
                }
                if (output != null) try {
                    Os.close(output);
                } catch (Exception ignored) {
                }
                if (temporary != null)
                    temporary.delete();
            }
        }
    }
}
