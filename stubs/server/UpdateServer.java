// Stands in for the app-update service: a loopback HTTPS server on port 443 of the address the
// service's host name resolves to. It publishes the manifest of the one APK it is given under that
// APK's signer digest and serves the APK's file under its SHA-256; anything else is 404.
package server;

import com.android.apksig.ApkVerifier;
import com.android.apksig.apk.ApkUtils;
import com.android.apksig.internal.apk.AndroidBinXmlParser;
import com.android.apksig.util.DataSources;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HexFormat;

import javax.net.ssl.SSLContext;

import org.json.JSONObject;

public final class UpdateServer {
    public static final String HOST = "api.updates.example";
    private static final String BASE = "/v1/app-updates/calendar/android/";

    private final HttpsServer server;
    /** The published APK and its manifest, with the paths they are served at. */
    private record Release(File apk, byte[] manifest, String manifestPath, String apkPath) {}

    /** Null when nothing is published. */
    private volatile Release published;

    public UpdateServer(String host, SSLContext tls) throws IOException {
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName(host), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", this::handle);
    }

    public UpdateServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * Publishes apk with its manifest computed now from the file (package, version, minSdk, size,
     * digest, signer). The bytes are read again from the file for each download. Null withdraws it.
     */
    public void publish(File apk, String releaseNotes) throws Exception {
        if (apk == null) {
            published = null;
            return;
        }
        byte[] bytes = Files.readAllBytes(apk.toPath());
        ApkVerifier.Result verified = new ApkVerifier.Builder(DataSources.asDataSource(ByteBuffer.wrap(bytes))).build().verify();
        if (!verified.isVerified() || verified.getSignerCertificates().size() != 1)
            throw new IOException("APK is not signed by one signer.");
        ByteBuffer manifest = ApkUtils.getAndroidManifest(DataSources.asDataSource(ByteBuffer.wrap(bytes)));
        String sha256 = hex(bytes);
        String signer = hex(verified.getSignerCertificates().get(0).getEncoded());
        JSONObject json = new JSONObject()
                .put("schemaVersion", 1)
                .put("packageName", ApkUtils.getPackageNameFromBinaryAndroidManifest(manifest.duplicate()))
                .put("versionName", versionName(manifest.duplicate()))
                .put("versionCode", ApkUtils.getLongVersionCodeFromBinaryAndroidManifest(manifest.duplicate()))
                .put("minSdk", ApkUtils.getMinSdkVersionFromBinaryAndroidManifest(manifest.duplicate()))
                .put("size", (long) bytes.length)
                .put("sha256", sha256)
                .put("apkUrl", "https://" + HOST + BASE + "apk/" + sha256 + ".apk")
                .put("releaseNotes", releaseNotes)
                .put("signerSha256", signer);
        published = new Release(apk, json.toString().getBytes(StandardCharsets.UTF_8),
                BASE + signer + ".json", BASE + "apk/" + sha256 + ".apk");
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getRawPath();
            Release current = published;
            byte[] body = null;
            if (current != null && path.equals(current.manifestPath())) {
                body = current.manifest();
                exchange.getResponseHeaders().set("Content-Type", "application/json");
            } else if (current != null && path.equals(current.apkPath())) {
                body = Files.readAllBytes(current.apk().toPath());
                exchange.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
            }
            if (!"GET".equals(exchange.getRequestMethod()) || body == null) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream output = exchange.getResponseBody()) {
                output.write(body);
            }
        } finally {
            exchange.close();
        }
    }

    private static String versionName(ByteBuffer manifest) throws Exception {
        AndroidBinXmlParser parser = new AndroidBinXmlParser(manifest);
        for (int event = parser.getEventType(); event != AndroidBinXmlParser.EVENT_END_DOCUMENT; event = parser.next()) {
            if (event == AndroidBinXmlParser.EVENT_START_ELEMENT && "manifest".equals(parser.getName()))
                for (int i = 0; i < parser.getAttributeCount(); i++)
                    if (parser.getAttributeNameResourceId(i) == android.R.attr.versionName)
                        return parser.getAttributeStringValue(i);
        }
        throw new IOException("APK has no versionName.");
    }

    private static String hex(byte[] data) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(data));
    }
}
