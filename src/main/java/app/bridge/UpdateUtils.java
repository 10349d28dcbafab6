/*
 * Helpers for checking updates: strict type coercion of manifest values, lowercase SHA-256 format
 * checks, URL checks, and a streaming copy that enforces size and digest. copyVerified is the
 * download path. It polls the cancellation check around each read and reports progress after each
 * write, but compares total length and digest only at the end, so the output already holds the
 * data when it throws.
 */
package app.bridge;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashSet;

public abstract class UpdateUtils {
    /**
     * The exact key set that UpdateMetadata requires in a manifest.
     */
    public static final HashSet<String> REQUIRED_KEYS = new HashSet<>(Arrays.asList(
            "schemaVersion", "packageName", "versionName", "versionCode",
            "minSdk", "size", "sha256", "apkUrl", "releaseNotes", "signerSha256"));

    public static long toLong(Object value) throws InvalidUpdateMetadataException {
        // Only Integer and Long pass; a Double such as 1.0, or a numeric string, is rejected.
        if (!(value instanceof Integer || value instanceof Long)) {
            throw new InvalidUpdateMetadataException();
        }
        return ((Number) value).longValue();
    }

    public static String toStringValue(Object value)
            throws InvalidUpdateMetadataException {
        if (!(value instanceof String)) throw new InvalidUpdateMetadataException();
        return (String) value;
    }

    public static boolean isSha256Hex(String value) {
        // Lowercase only, so uppercase hex digits fail. This matches what toHex produces.
        return value != null && value.matches("[0-9a-f]{64}");
    }

    public static void verifyApkUrl(String value, String path)
            throws InvalidUpdateMetadataException {
        try {
            final URI uri = new URI(value);
            // Rejects any explicit port, user info, query or fragment. The raw path and the whole
            // string must both match exactly.
            if (!"https".equals(uri.getScheme())
                    || !"api.updates.example".equals(uri.getHost())
                    || uri.getPort() != -1 || uri.getUserInfo() != null
                    || uri.getRawQuery() != null || uri.getRawFragment() != null
                    || !path.equals(uri.getRawPath())
                    || !value.equals("https://api.updates.example" + path)) {
                throw new InvalidUpdateMetadataException();
            }
        } catch (InvalidUpdateMetadataException error) {
            throw error;
        } catch (Exception error) {
            throw new InvalidUpdateMetadataException();
        }
    }

    public static void copyVerified(
            InputStream input,
            OutputStream output,
            long expectedSize,
            String expectedSha256,
            CancellationCheck cancellation,
            ProgressListener progress)
            throws IOException, NoSuchAlgorithmException,
                InvalidUpdateMetadataException {
        // Same limits as UpdateMetadata: 1 byte up to 200 MiB, and a lowercase 64-character
        // digest.
        if (expectedSize < 1
                || expectedSize > 200L * 1024 * 1024
                || !isSha256Hex(expectedSha256)) {
            throw new InvalidUpdateMetadataException();
        }
        final MessageDigest digest = MessageDigest.getInstance("SHA-256");
        final byte[] buffer = new byte[32 * 1024];
        long total = 0;
        while (true) {
            // Checked before and after the blocking read, so a cancellation during a slow read
            // stops before that chunk is written.
            cancellation.checkCancelled();
            int read = input.read(buffer);
            cancellation.checkCancelled();
            if (read < 0) break;
            if (read == 0) continue;
            // Comparing against the remaining budget avoids overflow. With 10 bytes left, a 32 KiB
            // read throws before anything is written.
            if ((long) read > expectedSize - total)
                throw new InvalidUpdateMetadataException();
            output.write(buffer, 0, read);
            digest.update(buffer, 0, read);
            total += read;
            progress.onProgress(total);
        }
        cancellation.checkCancelled();
        final String actual = toHex(digest.digest());
        // A stream shorter than expected gets through the loop and fails here on length; a correct
        // length with the wrong content fails on the digest.
        if (total != expectedSize || !MessageDigest.isEqual(
                actual.getBytes(StandardCharsets.US_ASCII),
                expectedSha256.getBytes(StandardCharsets.US_ASCII))) {
            throw new InvalidUpdateMetadataException();
        }
    }

    /**
     * Two lowercase characters per byte, high nibble first. Example: 0xAF becomes "af".
     */
    public static String toHex(byte[] value) {
        final char[] alphabet = "0123456789abcdef".toCharArray();
        final char[] hex = new char[value.length * 2];
        for (int i = 0; i < value.length; i++) {
            final int current = value[i] & 0xFF;
            hex[i * 2] = alphabet[current >>> 4];
            hex[i * 2 + 1] = alphabet[current & 0x0F];
        }
        return new String(hex);
    }
}
