/*
 * Test hook around the app's updater. before() makes an EC key, records its certificate as the
 * installed package's signer, starts the update server over loopback TLS and builds a version 2
 * ("1.1") APK signed by that key, publishing it unless -Dupdate=none. While the page waits on a
 * CalendarUpdater call, waiting() clicks each new confirm dialog once. For each new APK install
 * intent, it reads the granted content URI and prints its SHA-256. after() stops the server that
 * before() started, so before() must run first.
 */
package cn.velvevo.calendar;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.ParcelFileDescriptor;

import com.android.apksig.ApkSigner;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.HexFormat;
import java.util.List;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import server.UpdateServer;

/**
 * The updater job's host: the installed app's signing key, the update service stand-in with a newer
 * APK signed by that key (none with -Dupdate=none), the user at the updater's confirm dialogs, and
 * the package installer that reads the granted content URI. The start command's hook for the
 * updater job. A line may say "dialog": "cancel" (or "open" to leave it) and "installPermission":
 * true (the user allows the app to install packages).
 */
public final class UpdateHost implements PageRunner.Hook {
    /**
     * This name is both looked up in the package manager and written into the built APK's
     * manifest, so the update carries the installed app's package.
     */
    static final String PACKAGE = "cn.velvevo.calendar";
    /**
     * keytool is given only -storepass, and the entry is read back under that same password.
     */
    private static final String PASSWORD = "password";

    public File dir;
    public KeyStore.PrivateKeyEntry key;
    /** The newer APK, signed by the installed app's key. */
    public File apk;
    public UpdateServer server;
    /**
     * waiting() runs every polling round, so these hold the dialog last clicked and the install
     * intent last read. That keeps either from being handled twice.
     */
    private AlertDialog answered;
    private Intent installing;

    @Override
    public void before() throws Exception {
        dir = Files.createTempDirectory("updates").toFile();
        key = newKey(dir, "calendar");
        signInstalledApp(RuntimeEnvironment.getApplication(), key);
        server = new UpdateServer(UpdateServer.HOST, LoopbackTls.context()).start();
        apk = buildApk(dir, 2, "1.1", key);
        if (!"none".equals(System.getProperty("update"))) server.publish(apk, "Fixes.");
    }

    @Override
    public void waiting(Page page, JSONObject call) throws Exception {
        if (!"CalendarUpdater".equals(call.optString("pluginId"))) return;
        // The permission to request package installs is turned on only when the line asks for it;
        // otherwise the shadow's setting is left as it is.
        if (call.optBoolean("installPermission")) shadowOf(page.activity.getPackageManager()).setCanRequestPackageInstalls(true);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // A dialog is clicked only if it is new, is showing, and the line doesn't say "open".
        // "cancel" clicks the negative button; any other value, or none, clicks the positive one.
        if (dialog != null && dialog != answered && dialog.isShowing() && !"open".equals(call.optString("dialog"))) {
            answered = dialog;
            dialog.getButton("cancel".equals(call.optString("dialog")) ? AlertDialog.BUTTON_NEGATIVE : AlertDialog.BUTTON_POSITIVE).performClick();
        }
        // peekNextStartedActivity leaves the intent in place, so the same intent turns up every
        // round; the check against installing skips it after the first.
        Intent started = shadowOf(page.activity).peekNextStartedActivity();
        if (started != null && started != installing && "application/vnd.android.package-archive".equals(started.getType())) {
            installing = started;
            // The URI is opened read-only through the app's content resolver, and
            // AutoCloseInputStream closes the descriptor when the stream closes. The whole APK is
            // read in order to hash it.
            try (InputStream apk = new ParcelFileDescriptor.AutoCloseInputStream(page.activity.getContentResolver().openFileDescriptor(started.getData(), "r"))) {
                System.out.println("installer: " + started.getData() + " sha256 " + sha256(apk.readAllBytes()));
            }
        }
    }

    @Override
    public void after() {
        server.stop();
    }

    static String sha256(byte[] data) throws Exception {
        // The digest is formatted as lowercase hex with no separators, 64 characters for 32 bytes.
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(data));
    }

    /** A new EC key with a self-signed certificate, made by the JDK's keytool. */
    static KeyStore.PrivateKeyEntry newKey(File dir, String name) throws Exception {
        File file = new File(dir, name + ".p12");
        // keytool comes from the running JDK and makes a P-256 key valid for two days in a PKCS12
        // store at dir/name.p12. A non-zero exit throws with keytool's output.
        run(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", name, "-keyalg", "EC",
                "-groupname", "secp256r1", "-dname", "CN=" + name, "-validity", "2", "-storetype", "PKCS12",
                "-keystore", file.getPath(), "-storepass", PASSWORD);
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream input = Files.newInputStream(file.toPath())) {
            store.load(input, PASSWORD.toCharArray());
        }
        return (KeyStore.PrivateKeyEntry) store.getEntry(name, new KeyStore.PasswordProtection(PASSWORD.toCharArray()));
    }

    /** Makes the key's certificate the installed app's only signer. */
    static void signInstalledApp(Context context, KeyStore.PrivateKeyEntry key) throws Exception {
        // The shadow package manager hands out this mutable package info, so changing it changes
        // the signer the app sees for itself. The one certificate goes into both signingInfo and
        // the older signatures field.
        PackageInfo info = shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(PACKAGE);
        Signature[] signatures = {new Signature(key.getCertificate().getEncoded())};
        info.signingInfo = new SigningInfo();
        shadowOf(info.signingInfo).setSignatures(signatures);
        info.signatures = signatures;
    }

    /** An APK of the app's package at versionCode and versionName, minSdk 24, v2/v3-signed by key. */
    static File buildApk(File dir, int versionCode, String versionName, KeyStore.PrivateKeyEntry key) throws Exception {
        // The manifest and unsigned.apk have fixed names in dir and are overwritten on each call.
        // Only the signed output gets a unique temp name, so several versions can sit in one dir.
        File manifest = new File(dir, "AndroidManifest.xml");
        Files.writeString(manifest.toPath(), "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\""
                + PACKAGE + "\" android:versionCode=\"" + versionCode + "\" android:versionName=\"" + versionName
                + "\"><uses-sdk android:minSdkVersion=\"24\" android:targetSdkVersion=\"34\"/><application/></manifest>");
        File unsigned = new File(dir, "unsigned.apk");
        File signed = File.createTempFile("update-" + versionCode + "-", ".apk", dir);
        // aapt is taken from PATH and links against the host's framework-res.apk; -f overwrites
        // the previous unsigned.apk.
        run("aapt", "package", "-f", "-M", manifest.getPath(), "-I", "/usr/share/android-framework-res/framework-res.apk",
                "-F", unsigned.getPath());
        ApkSigner.SignerConfig signer = new ApkSigner.SignerConfig.Builder("signer", key.getPrivateKey(),
                List.of((X509Certificate) key.getCertificate())).build();
        // v1 (JAR) signing is turned off, and the signer is given minSdk 24, the same value as the
        // manifest.
        new ApkSigner.Builder(List.of(signer)).setInputApk(unsigned).setOutputApk(signed).setMinSdkVersion(24)
                .setV1SigningEnabled(false).build().sign();
        return signed;
    }

    private static void run(String... command) throws Exception {
        // stderr is merged into stdout and read to the end before waitFor, so the tool can't stall
        // on a full pipe. The collected text goes into the exception when the exit status is
        // non-zero.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes());
        if (process.waitFor() != 0) throw new IOException(String.join(" ", command) + ": " + output);
    }
}
