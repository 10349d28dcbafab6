package cn.velvevo.calendar;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import com.android.apksig.ApkSigner;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.List;

/** The host's side of the updater jobs: the installed app's signer and a signed update APK. */
final class UpdateFixture {
    static final String PACKAGE = "cn.velvevo.calendar";
    private static final String PASSWORD = "password";

    /** A new EC key with a self-signed certificate, made by the JDK's keytool. */
    static KeyStore.PrivateKeyEntry newKey(File dir, String name) throws Exception {
        File file = new File(dir, name + ".p12");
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
        PackageInfo info = shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(PACKAGE);
        Signature[] signatures = {new Signature(key.getCertificate().getEncoded())};
        info.signingInfo = new SigningInfo();
        shadowOf(info.signingInfo).setSignatures(signatures);
        info.signatures = signatures;
    }

    /** An APK of the app's package at versionCode and versionName, minSdk 24, v2/v3-signed by key. */
    static File buildApk(File dir, int versionCode, String versionName, KeyStore.PrivateKeyEntry key) throws Exception {
        File manifest = new File(dir, "AndroidManifest.xml");
        Files.writeString(manifest.toPath(), "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\""
                + PACKAGE + "\" android:versionCode=\"" + versionCode + "\" android:versionName=\"" + versionName
                + "\"><uses-sdk android:minSdkVersion=\"24\" android:targetSdkVersion=\"34\"/><application/></manifest>");
        File unsigned = new File(dir, "unsigned.apk");
        File signed = File.createTempFile("update-" + versionCode + "-", ".apk", dir);
        run("aapt", "package", "-f", "-M", manifest.getPath(), "-I", "/usr/share/android-framework-res/framework-res.apk",
                "-F", unsigned.getPath());
        ApkSigner.SignerConfig signer = new ApkSigner.SignerConfig.Builder("signer", key.getPrivateKey(),
                List.of((X509Certificate) key.getCertificate())).build();
        new ApkSigner.Builder(List.of(signer)).setInputApk(unsigned).setOutputApk(signed).setMinSdkVersion(24)
                .setV1SigningEnabled(false).build().sign();
        return signed;
    }

    private static void run(String... command) throws Exception {
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes());
        if (process.waitFor() != 0) throw new IOException(String.join(" ", command) + ": " + output);
    }
}
