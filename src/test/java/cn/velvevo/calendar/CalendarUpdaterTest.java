/*
 * Exercises the CalendarUpdater plugin inside a Robolectric-hosted page: each test posts bridge
 * calls through Page, waits for the JSON answer, and checks either its data or its error code.
 * UpdateHost is started before each test and stopped after it. It supplies the signing key, a
 * built APK and a server whose published manifest the plugin reads. Its waiting hook accepts the
 * confirm dialog so that calls needing consent can finish. The tests move from reading app info
 * and manifests to downloading, verifying and installing, then to the busy and cancel rules,
 * startup cleanup of leftover files, and manifest validation.
 */
package cn.velvevo.calendar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.Settings;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import app.bridge.InvalidUpdateMetadataException;
import app.bridge.UpdateException;
import app.bridge.UpdateMetadata;
import com.android.apksig.ApkVerifier;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowRecordingWebView.class})
public class CalendarUpdaterTest {
    // One UpdateHost serves the whole test instance. before() and after() bracket each test, so
    // published state does not carry over between tests.
    private final UpdateHost host = new UpdateHost();
    private Page page;

    @Before
    public void start() throws Exception {
        host.before();
        page = new Page();
    }

    @After
    public void stop() {
        host.after();
    }

    // Answers from this helper come back whole, whether success or error, and it waits up to 20
    // seconds. Use it only for calls that raise no confirm dialog, because nothing here accepts
    // one.
    private JSONObject call(String method, JSONObject options) throws Exception {
        return page.await(page.post("CalendarUpdater", method, options), 20_000);
    }

    /** Posts a call and waits until its confirm dialog shows; returns the call's id. */
    private String shown(String method, JSONObject options) throws Exception {
        // The dialog showing before the post is remembered so that a new one can be noticed by
        // identity. The loop idles the page until a different dialog appears or 20 seconds pass.
        // The id is returned in either case.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        String id = page.post("CalendarUpdater", method, options);
        for (long end = System.currentTimeMillis() + 20_000; ShadowAlertDialog.getLatestAlertDialog() == before && System.currentTimeMillis() < end; ) page.idle();
        return id;
    }

    /** Posts a call whose confirm dialog the user accepts; returns the answer. */
    private JSONObject confirmed(String method, JSONObject options) throws Exception {
        String id = shown(method, options);
        // With the dialog already showing, the host's hook acts for the user; per the javadoc, it
        // accepts. Only then is the answer awaited.
        host.waiting(page, new JSONObject().put("pluginId", "CalendarUpdater"));
        return page.await(id, 20_000);
    }

    // A success answer has no "error" object, so getJSONObject throws and the test fails there
    // rather than comparing codes.
    private static String code(JSONObject answer) throws Exception {
        return answer.getJSONObject("error").getString("code");
    }

    // The expected signerSha256 is the SHA-256 of the host key's encoded certificate. Both app
    // info and manifests must report this same value.
    private String signer() throws Exception {
        return UpdateHost.sha256(host.key.getCertificate().getEncoded());
    }

    // Each call fetches a fresh manifest; downloadUpdate must quote the id from it.
    private String manifestId() throws Exception {
        return call("getUpdateManifest", null).getJSONObject("data").getString("manifestId");
    }

    @Test
    public void checksAppInfoAndManifest() throws Exception {
        JSONObject info = call("getAppInfo", null).getJSONObject("data");
        assertEquals(UpdateHost.PACKAGE, info.getString("packageName"));
        assertEquals(1, info.getLong("versionCode"));
        assertEquals(signer(), info.getString("signerSha256"));
        // getAppInfo takes no options, so even one unknown key such as "extra" is refused as
        // UPDATE_MANIFEST_INVALID.
        assertEquals("UPDATE_MANIFEST_INVALID", code(call("getAppInfo", new JSONObject().put("extra", 1))));

        // Publishing no APK means the server offers nothing, so the manifest reports available
        // false.
        host.server.publish(null, null);
        assertFalse(call("getUpdateManifest", null).getJSONObject("data").getBoolean("available"));
        // The host APK carries versionCode 2 against the installed 1, so it counts as an update,
        // and size and signer are taken from that file.
        host.server.publish(host.apk, "Fixes.");
        JSONObject manifest = call("getUpdateManifest", null).getJSONObject("data");
        assertTrue(manifest.getBoolean("available"));
        assertEquals(2, manifest.getInt("versionCode"));
        assertEquals(host.apk.length(), manifest.getLong("size"));
        assertEquals(signer(), manifest.getString("signerSha256"));
        // An update that is not newer than the installed app is no update.
        host.server.publish(UpdateHost.buildApk(host.dir, 1, "1.0", host.key), "");
        assertFalse(call("getUpdateManifest", null).getJSONObject("data").getBoolean("available"));
    }

    @Test
    public void downloadsAndVerifiesOnlyTheSignedUpdateAfterConfirm() throws Exception {
        // The listener is registered first so that the progress events of the later download are
        // emitted as scripts this test can read.
        page.post("CalendarUpdater", "addListener", new JSONObject().put("eventName", "updateProgress"));
        String manifestId = manifestId();
        // A manifestId other than the one just issued is answered UPDATE_STALE without any dialog.
        assertEquals("UPDATE_STALE", code(call("downloadUpdate", new JSONObject().put("manifestId", "00000000-0000-0000-0000-000000000000"))));

        // The stored file is changed after its manifest was published: the digest check refuses it.
        byte[] original = Files.readAllBytes(host.apk.toPath());
        // Only the low bit of byte 100 is flipped in place. The length is unchanged, so only the
        // digest check can catch the change after consent.
        try (RandomAccessFile file = new RandomAccessFile(host.apk, "rw")) {
            file.seek(100);
            file.write(original[100] ^ 1);
        }
        assertEquals("UPDATE_DOWNLOAD_FAILED", code(confirmed("downloadUpdate", new JSONObject().put("manifestId", manifestId))));

        // After the file is restored, the first newScripts() call drains older scripts so that the
        // second sees only this download's messages.
        Files.write(host.apk.toPath(), original);
        page.newScripts();
        JSONObject ready = confirmed("downloadUpdate", new JSONObject().put("manifestId", manifestId)).getJSONObject("data");
        assertTrue(ready.getBoolean("ready"));
        assertEquals("1.1", ready.getString("versionName"));
        List<String> statuses = new ArrayList<>();
        // Only messages with save true are kept, each carrying a status. The first must be
        // downloading and the last verified.
        for (String script : page.newScripts()) {
            JSONObject message = Page.message(script);
            if (message != null && message.getBoolean("save")) statuses.add(message.getJSONObject("data").getString("status"));
        }
        assertEquals("downloading", statuses.get(0));
        assertEquals("verified", statuses.get(statuses.size() - 1));

        // An APK signed by another key fails the signer rule the download and the provider apply.
        File other = UpdateHost.buildApk(host.dir, 2, "1.1", UpdateHost.newKey(host.dir, "other"));
        try {
            // verifySigner is called directly with an ApkVerifier result checked for platform 35
            // only. It must throw UpdateException with detail UPDATE_DOWNLOAD_FAILED. The
            // AssertionError below is not an UpdateException, so it escapes the catch if the APK
            // is accepted.
            CalendarUpdaterPlugin.verifySigner(new ApkVerifier.Builder(other).setMinCheckedPlatformVersion(35).setMaxCheckedPlatformVersion(35).build().verify(), signer());
            throw new AssertionError("another signer was accepted");
        } catch (UpdateException expected) {
            assertEquals("UPDATE_DOWNLOAD_FAILED", expected.detail);
        }
    }

    @Test
    public void installsThroughTheUpdaterProvider() throws Exception {
        // A completed download supplies the updateId that installUpdate expects. A random id is
        // answered UPDATE_STALE.
        String updateId = confirmed("downloadUpdate", new JSONObject().put("manifestId", manifestId())).getJSONObject("data").getString("updateId");
        assertEquals("UPDATE_STALE", code(call("installUpdate", new JSONObject().put("updateId", UUID.randomUUID().toString()))));

        // Without the install-packages permission, the call still answers with success data. It
        // reports permissionRequired and openedSettings, and starts the unknown-sources settings
        // screen for this package.
        shadowOf(page.activity.getPackageManager()).setCanRequestPackageInstalls(false);
        JSONObject settings = confirmed("installUpdate", new JSONObject().put("updateId", updateId)).getJSONObject("data");
        assertTrue(settings.getBoolean("permissionRequired"));
        assertTrue(settings.getBoolean("openedSettings"));
        Intent opened = shadowOf(page.activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, opened.getAction());
        assertEquals("package:" + UpdateHost.PACKAGE, opened.getDataString());

        // Once installs are allowed, the plugin starts an ACTION_VIEW intent with the APK MIME
        // type. The intent's content URI is on the authority package plus ".updater", and it
        // carries a read grant.
        shadowOf(page.activity.getPackageManager()).setCanRequestPackageInstalls(true);
        assertTrue(confirmed("installUpdate", new JSONObject().put("updateId", updateId)).getJSONObject("data").getBoolean("started"));
        Intent installer = shadowOf(page.activity).getNextStartedActivity();
        Uri uri = installer.getData();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertEquals(UpdateHost.PACKAGE + ".updater", uri.getAuthority());
        assertTrue((installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Reading the URI through the content resolver must return exactly the APK's bytes.
        try (ParcelFileDescriptor.AutoCloseInputStream read = new ParcelFileDescriptor.AutoCloseInputStream(
                page.activity.getContentResolver().openFileDescriptor(uri, "r"))) {
            assertArrayEquals(Files.readAllBytes(host.apk.toPath()), read.readAllBytes());
        }
        // The provider serves reads only, and only while the approval lasts (ten minutes).
        for (String mode : new String[] {"w", "r"}) {
            try {
                page.activity.getContentResolver().openFileDescriptor(uri, mode).close();
                throw new AssertionError("opened for " + mode);
            } catch (FileNotFoundException expected) {
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(11));
        }
    }

    @Test
    public void oneUpdateRunsAtATimeAndCancellingOrDecliningEndsIt() throws Exception {
        // shown() leaves the dialog open, so the download is still pending. Any other call, even
        // getAppInfo, is then refused with UPDATE_BUSY, while cancelDownload is allowed.
        String manifestId = manifestId();
        String download = shown("downloadUpdate", new JSONObject().put("manifestId", manifestId));
        assertEquals("UPDATE_BUSY", code(call("getAppInfo", null)));
        // Cancelling answers cancelled true, ends the pending download with UPDATE_CANCELLED and
        // dismisses its dialog.
        assertTrue(call("cancelDownload", null).getJSONObject("data").getBoolean("cancelled"));
        assertEquals("UPDATE_CANCELLED", code(page.await(download, 20_000)));
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());

        // Cancelling drops the manifest too; with a fresh one the user declines the dialog.
        assertEquals("UPDATE_STALE", code(call("downloadUpdate", new JSONObject().put("manifestId", manifestId))));
        // The old manifestId is now stale, so a fresh one is fetched. The negative button then
        // ends the download the same way as cancelling.
        download = shown("downloadUpdate", new JSONObject().put("manifestId", manifestId()));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertEquals("UPDATE_CANCELLED", code(page.await(download, 20_000)));
    }

    // Writes a single byte and sets the modification time, so the cleanup sees a file of the
    // chosen age.
    private static File touch(File file, long modified) throws IOException {
        Files.write(file.toPath(), new byte[1]);
        file.setLastModified(modified);
        return file;
    }

    @Test
    public void leftoverUpdateFilesAreClearedWhenTheUpdaterLoads() throws Exception {
        File incoming = CalendarUpdaterPlugin.getPrivateDir(page.activity, "incoming");
        File ready = CalendarUpdaterPlugin.getPrivateDir(page.activity, "ready");
        long now = System.currentTimeMillis();
        // The partial download is current, yet it is expected to go. Of the ready files, only the
        // 25-hour-old APK is expected to go. The 1-hour-old APK, the one dated an hour ahead and
        // the file with a foreign name all stay.
        File partial = touch(new File(incoming, "download-" + UUID.randomUUID() + ".part"), now);
        File old = touch(new File(ready, "update-" + UUID.randomUUID() + ".apk"), now - 25 * 3_600_000L);
        File recent = touch(new File(ready, "update-" + UUID.randomUUID() + ".apk"), now - 3_600_000L);
        File future = touch(new File(ready, "update-" + UUID.randomUUID() + ".apk"), now + 3_600_000L);
        File foreign = touch(new File(ready, "notes.txt"), now - 25 * 3_600_000L);

        // A new Page loads the updater again, which queues the cleanup. Waiting for an empty task
        // on the plugin's executor lets that work finish before the checks.
        page = new Page();
        ((CalendarUpdaterPlugin) page.activity.bridge.v.get("CalendarUpdater").g).executor.submit(() -> {}).get();
        assertFalse(partial.exists());
        assertFalse(old.exists());
        assertTrue(recent.exists() && future.exists() && foreign.exists());
    }

    @Test
    public void manifestFieldsAreCheckedOneByOne() throws Exception {
        // Both values are 64 hex characters, the length of a hex SHA-256.
        String signer = "ab".repeat(32);
        String digest = "cd".repeat(32);
        // apkUrl must be this base followed by the manifest's sha256 and ".apk".
        String base = "https://api.updates.example/v1/app-updates/calendar/android/apk/";
        // Every field here passes the constructor. minSdk 99 is above 35, so isApplicableTo(35, 1)
        // returns false even though the metadata is valid.
        Map<String, Object> valid = Map.of("schemaVersion", 1, "packageName", UpdateHost.PACKAGE, "versionName", "1.1",
                "versionCode", 2, "minSdk", 99, "size", 1000L, "sha256", digest, "apkUrl", base + digest + ".apk",
                "releaseNotes", "Fixes.", "signerSha256", signer);
        // Valid, but for a newer Android than this one.
        assertFalse(new UpdateMetadata(new HashMap<>(valid), UpdateHost.PACKAGE, signer).isApplicableTo(35, 1));
        // Each entry breaks one field. The cases are an unknown key, a versionCode given as a
        // double, a signer other than the expected one, and a versionName with a space. The rest
        // are minSdk 23, a size one byte over 200 MiB, release notes containing U+202E, and an
        // apkUrl whose digest differs from sha256.
        Object[][] faults = {{"extra", 1}, {"versionCode", 2.0}, {"signerSha256", "ef".repeat(32)}, {"versionName", "1 1"},
                {"minSdk", 23}, {"size", 200L * 1024 * 1024 + 1}, {"releaseNotes", "Fixes\u202e."}, {"apkUrl", base + "ef".repeat(32) + ".apk"}};
        for (Object[] fault : faults) {
            // Each fault gets a fresh copy of the valid map, so only one field is wrong at a time.
            HashMap<String, Object> values = new HashMap<>(valid);
            values.put((String) fault[0], fault[1]);
            try {
                new UpdateMetadata(values, UpdateHost.PACKAGE, signer);
                // The AssertionError is not an InvalidUpdateMetadataException, so it escapes when
                // a fault is accepted.
                throw new AssertionError("accepted " + fault[0] + "=" + fault[1]);
            } catch (InvalidUpdateMetadataException expected) {
            }
        }
    }
}
