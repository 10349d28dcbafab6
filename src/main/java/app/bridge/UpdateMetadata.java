/*
 * Parses a decoded update manifest entirely in the constructor, so an instance exists only if
 * every check passes; any failure throws InvalidUpdateMetadataException. The map must hold exactly
 * the keys in UpdateUtils.REQUIRED_KEYS with schemaVersion 1. The package name and signer digest
 * must equal the expected values, and the APK URL must be the fixed HTTPS address built from the
 * file's SHA-256. isApplicableTo then decides whether the update is newer and installable on the
 * device.
 */
package app.bridge;

import java.util.HashMap;

public final class UpdateMetadata {
    public final String packageName;
    public final String signerSha256;
    public final String versionName;
    public final String sha256;
    public final String apkUrl;
    public final String releaseNotes;
    public final int versionCode;
    public final int minSdk;
    public final long size;

    public UpdateMetadata(HashMap<String, Object> values, String expectedPackage, String expectedSigner)
            throws InvalidUpdateMetadataException {
        // Comparing the key sets for exact equality rejects both missing and extra keys.
        if (!values.keySet().equals(UpdateUtils.REQUIRED_KEYS) || UpdateUtils.toLong(values.get("schemaVersion")) != 1) {
            throw new InvalidUpdateMetadataException();
        }

        packageName = UpdateUtils.toStringValue(values.get("packageName"));
        signerSha256 = UpdateUtils.toStringValue(values.get("signerSha256"));
        versionName = UpdateUtils.toStringValue(values.get("versionName"));
        sha256 = UpdateUtils.toStringValue(values.get("sha256"));
        apkUrl = UpdateUtils.toStringValue(values.get("apkUrl"));
        releaseNotes = UpdateUtils.toStringValue(values.get("releaseNotes"));
        // Read as long so that values outside the int range are caught by the range check before
        // the casts at the end.
        final long version = UpdateUtils.toLong(values.get("versionCode"));
        final long sdk = UpdateUtils.toLong(values.get("minSdk"));
        size = UpdateUtils.toLong(values.get("size"));

        // Examples: versionName must start with a letter or digit and be 1 to 64 characters; size
        // may be at most 209,715,200 bytes (200 MiB); minSdk must lie between 24 and 100.
        if (!packageName.equals(expectedPackage)
                || !UpdateUtils.isSha256Hex(expectedSigner) || !signerSha256.equals(expectedSigner)
                || !UpdateUtils.isSha256Hex(sha256)
                || !versionName.matches("[0-9A-Za-z][0-9A-Za-z._+\\-]{0,63}")
                || version < 1 || version > Integer.MAX_VALUE
                || sdk < 24 || sdk > 100 || size < 1 || size > 200L * 1024 * 1024
                || releaseNotes.length() > 4000) {
            throw new InvalidUpdateMetadataException();
        }

        // Control characters and bidirectional overrides are not allowed in release notes.
        for (int i = 0; i < releaseNotes.length(); i++) {
            final char c = releaseNotes.charAt(i);
            if ((c < 0x20 && c != '\n' && c != '\r' && c != '\t') || c == 0x7F
                    || (c >= 0x202A && c <= 0x202E) || (c >= 0x2066 && c <= 0x2069)) {
                throw new InvalidUpdateMetadataException();
            }
        }

        if (!UpdateUtils.isSha256Hex(sha256)) {
            throw new InvalidUpdateMetadataException();
        }
        final String expectedPath =
                "/v1/app-updates/calendar/android/apk/" + sha256 + ".apk";
        // The URL has to match as an exact string and is then parsed again by verifyApkUrl.
        if (!apkUrl.equals("https://api.updates.example" + expectedPath)) {
            throw new InvalidUpdateMetadataException();
        }
        UpdateUtils.verifyApkUrl(apkUrl, expectedPath);
        versionCode = (int) version;
        minSdk = (int) sdk;
    }

    public final boolean isApplicableTo(int deviceSdk, long installedVersionCode) {
        // Example: versionCode 12 with 11 installed, on device SDK 30 with minSdk 24, applies.
        // With 12 installed it does not apply.
        return versionCode > installedVersionCode && minSdk <= deviceSdk;
    }
}
