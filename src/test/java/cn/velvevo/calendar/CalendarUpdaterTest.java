package cn.velvevo.calendar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.Settings;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import server.UpdateServer;

import app.bridge.UpdateException;
import signing.SignatureVerifier;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowRecordingWebView.class})
public class CalendarUpdaterTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();
    private UpdateServer server;
    private KeyStore.PrivateKeyEntry key;
    private Page page;

    @Before
    public void start() throws Exception {
        server = new UpdateServer(UpdateServer.HOST, LoopbackTls.context()).start();
        key = UpdateFixture.newKey(dir.getRoot(), "calendar");
        UpdateFixture.signInstalledApp(RuntimeEnvironment.getApplication(), key);
        page = new Page();
    }

    @After
    public void stop() {
        server.stop();
    }

    private JSONObject call(String method, JSONObject options) throws Exception {
        return page.await(page.post("CalendarUpdater", method, options), 20_000);
    }

    /** Posts a call that opens a confirm dialog, presses its positive button, and returns the answer. */
    private JSONObject confirmed(String method, JSONObject options) throws Exception {
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        String id = page.post("CalendarUpdater", method, options);
        while (ShadowAlertDialog.getLatestAlertDialog() == before) page.idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return page.await(id, 20_000);
    }

    private static String code(JSONObject answer) throws Exception {
        return answer.getJSONObject("error").getString("code");
    }

    private String signer() throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(key.getCertificate().getEncoded()));
    }

    private String manifestId(File apk) throws Exception {
        server.publish(apk, "Fixes.");
        return call("getUpdateManifest", null).getJSONObject("data").getString("manifestId");
    }

    @Test
    public void checksAppInfoAndManifest() throws Exception {
        String signer = signer();
        JSONObject info = call("getAppInfo", null).getJSONObject("data");
        assertEquals(UpdateFixture.PACKAGE, info.getString("packageName"));
        assertEquals(1, info.getLong("versionCode"));
        assertEquals(signer, info.getString("signerSha256"));
        assertEquals("UPDATE_MANIFEST_INVALID", code(call("getAppInfo", new JSONObject().put("extra", 1))));

        assertFalse(call("getUpdateManifest", null).getJSONObject("data").getBoolean("available"));
        File apk = UpdateFixture.buildApk(dir.getRoot(), 2, "1.1", key);
        server.publish(apk, "Fixes.");
        JSONObject manifest = call("getUpdateManifest", null).getJSONObject("data");
        assertTrue(manifest.getBoolean("available"));
        assertEquals(2, manifest.getInt("versionCode"));
        assertEquals("1.1", manifest.getString("versionName"));
        assertEquals(apk.length(), manifest.getLong("size"));
        assertEquals(signer, manifest.getString("signerSha256"));
        // An update that is not newer than the installed app is no update.
        server.publish(UpdateFixture.buildApk(dir.getRoot(), 1, "1.0", key), "");
        assertFalse(call("getUpdateManifest", null).getJSONObject("data").getBoolean("available"));
    }

    @Test
    public void downloadsAndVerifiesOnlyTheSignedUpdateAfterConfirm() throws Exception {
        call("addListener", new JSONObject().put("eventName", "updateProgress"));
        File apk = UpdateFixture.buildApk(dir.getRoot(), 2, "1.1", key);
        String manifestId = manifestId(apk);
        assertEquals("UPDATE_STALE", code(call("downloadUpdate", new JSONObject().put("manifestId", "00000000-0000-0000-0000-000000000000"))));

        // The stored file is changed after its manifest was published: the digest check refuses it.
        byte[] original = Files.readAllBytes(apk.toPath());
        try (RandomAccessFile file = new RandomAccessFile(apk, "rw")) {
            file.seek(100);
            file.write(original[100] ^ 1);
        }
        assertEquals("UPDATE_DOWNLOAD_FAILED", code(confirmed("downloadUpdate", new JSONObject().put("manifestId", manifestId))));

        Files.write(apk.toPath(), original);
        page.newScripts();
        JSONObject ready = confirmed("downloadUpdate", new JSONObject().put("manifestId", manifestId)).getJSONObject("data");
        assertTrue(ready.getBoolean("ready"));
        assertEquals(2, ready.getInt("versionCode"));
        assertEquals("1.1", ready.getString("versionName"));
        List<String> statuses = new ArrayList<>();
        for (String script : page.newScripts()) {
            JSONObject message = Page.message(script);
            if (message != null && message.getBoolean("save")) statuses.add(message.getJSONObject("data").getString("status"));
        }
        assertEquals("downloading", statuses.get(0));
        assertEquals(List.of("downloading", "verified"), statuses.subList(statuses.size() - 2, statuses.size()));

        // An APK signed by another key fails the signer rule the download and the provider apply.
        File other = UpdateFixture.buildApk(dir.getRoot(), 2, "1.1", UpdateFixture.newKey(dir.getRoot(), "other"));
        try {
            CalendarUpdaterPlugin.verifySigner(new SignatureVerifier(other, null, 35, 35).verify(), signer());
            throw new AssertionError("another signer was accepted");
        } catch (UpdateException expected) {
            assertEquals("UPDATE_DOWNLOAD_FAILED", expected.detail);
        }
    }

    @Test
    public void installsThroughTheUpdaterProvider() throws Exception {
        File apk = UpdateFixture.buildApk(dir.getRoot(), 2, "1.1", key);
        String manifestId = manifestId(apk);
        String updateId = confirmed("downloadUpdate", new JSONObject().put("manifestId", manifestId)).getJSONObject("data").getString("updateId");

        shadowOf(page.activity.getPackageManager()).setCanRequestPackageInstalls(false);
        JSONObject settings = confirmed("installUpdate", new JSONObject().put("updateId", updateId)).getJSONObject("data");
        assertTrue(settings.getBoolean("permissionRequired"));
        assertTrue(settings.getBoolean("openedSettings"));
        Intent opened = shadowOf(page.activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, opened.getAction());
        assertEquals("package:" + UpdateFixture.PACKAGE, opened.getDataString());

        shadowOf(page.activity.getPackageManager()).setCanRequestPackageInstalls(true);
        assertTrue(confirmed("installUpdate", new JSONObject().put("updateId", updateId)).getJSONObject("data").getBoolean("started"));
        Intent installer = shadowOf(page.activity).getNextStartedActivity();
        Uri uri = installer.getData();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertEquals("content://" + UpdateFixture.PACKAGE + ".updater", "content://" + uri.getAuthority());
        assertTrue((installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        try (ParcelFileDescriptor.AutoCloseInputStream read = new ParcelFileDescriptor.AutoCloseInputStream(
                page.activity.getContentResolver().openFileDescriptor(uri, "r"))) {
            assertArrayEquals(Files.readAllBytes(apk.toPath()), read.readAllBytes());
        }
    }
}
