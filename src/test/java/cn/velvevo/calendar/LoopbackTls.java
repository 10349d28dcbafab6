/*
 * Builds a TLS context once and caches it in a static field; the method is synchronized so
 * concurrent first callers share one build. The certificate names come from the hosts file, and
 * the key pair is made by the running JDK's keytool. That single certificate serves as both the
 * server key and the only trusted root. The context is then installed as the default HTTPS socket
 * factory for the JVM.
 */
package cn.velvevo.calendar;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * A certificate made at test time for the service host names of the hosts file
 * (-Djdk.net.hosts.file), served by the loopback stand-ins and trusted by this JVM's HTTPS
 * connections.
 */
public final class LoopbackTls {
    private static SSLContext context;

    public static synchronized SSLContext context() throws Exception {
        if (context != null) return context;
        List<String> names = new ArrayList<>();
        for (String line : Files.readAllLines(Path.of(System.getProperty("jdk.net.hosts.file")))) {
            String[] fields = line.trim().split("\\s+");
            if (fields.length > 1 && fields[1].endsWith(".example")) names.add("dns:" + fields[1]);
        }
        Path store = Files.createTempDirectory("tls").resolve("tls.p12");
        // Makes a self-signed P-256 key valid for two days in a new PKCS12 store with a fixed
        // password. A nonzero exit code aborts the build.
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "tls", "-keyalg", "EC", "-groupname", "secp256r1", "-dname", "CN=loopback",
                "-ext", "SAN=" + String.join(",", names), "-validity", "2", "-storetype", "PKCS12",
                "-keystore", store.toString(), "-storepass", "loopback").inheritIO().start();
        if (keytool.waitFor() != 0) throw new IllegalStateException("keytool failed");
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream input = Files.newInputStream(store)) {
            keys.load(input, "loopback".toCharArray());
        }
        // The trust store holds only this certificate, so connections using this context accept
        // this certificate as their sole root.
        KeyStore trusted = KeyStore.getInstance("PKCS12");
        trusted.load(null, null);
        trusted.setCertificateEntry("tls", keys.getCertificate("tls"));
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, "loopback".toCharArray());
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagers.init(trusted);
        context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
        // This runs only on the first call, since later calls return the cached context early.
        HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
        return context;
    }
}
