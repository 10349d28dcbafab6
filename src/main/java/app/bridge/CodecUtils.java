/*
 * Static helpers for account token handling: an allow-list filter for server reason codes,
 * unpadded base64url encoding, SHA-256 digests of strings, and conversion of P-256 values into
 * fixed 32-byte big-endian fields. It also strictly reads DER-encoded ECDSA integers, compares
 * strings by bytes with null handling, and checks issue and expiry times in seconds. The ECDSA
 * readers share a one-element offset array as a cursor, and each call advances it past what it
 * consumed.
 */
package app.bridge;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;

import lombok.SneakyThrows;

public abstract class CodecUtils {
    /**
     * 64 symbols indexed by 6-bit values, with '-' and '_' at indexes 62 and 63.
     */
    public static final char[] ALPHABET =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_".toCharArray();

    /**
     * Returns the upper-cased code only for a string of at most 64 letters or underscores that is
     * in the list below; e.g. "invalid_grant" gives "INVALID_GRANT", while "invalid-grant", a
     * non-string or null gives null.
     */
    public static String normalizeSupportedReason(Object rawValue) {
        if (!(rawValue instanceof String)) {
            return null;
        }
        String value = (String) rawValue;
        if (value.length() > 64 || !value.matches("[A-Za-z_]+")) {
            return null;
        }
        String normalized = value.toUpperCase(Locale.ROOT);
        switch (normalized) {
            case "ACCOUNT_INTERNAL_ERROR":
            case "ORIGIN_REJECTED":
            case "ORIGIN_REQUIRED":
            case "INVALID_BODY":
            case "INVALID_DPOP":
            case "DPOP_REPLAY":
            case "INVALID_CREDENTIALS":
            case "USER_DISABLED":
            case "RATE_LIMITED":
            case "UNSUPPORTED_CONTENT_TYPE":
            case "REQUEST_TOO_LARGE":
            case "UNSUPPORTED_GRANT_TYPE":
            case "INVALID_GRANT":
            case "DUPLICATE_PARAMETER":
            case "DEVICE_LIMIT":
            case "REFRESH_REUSE":
            case "INVALID_SESSION":
            case "DUPLICATE_HEADER":
            case "DEVICE_REVOKED":
            case "INVALID_TOKEN":
            case "LEGACY_IDENTITY_CHANGED":
            case "INVALID_PROXY_ADDRESS":
            case "LEGACY_UNAVAILABLE":
                return normalized;
            default:
                return null;
        }
    }

    public static String base64UrlEncode(byte[] bytes) {
        // Capacity is the exact unpadded length: 1 byte gives (4+2)/3 = 2 chars, 2 bytes give 3, 3
        // bytes give 4.
        StringBuilder result = new StringBuilder((bytes.length * 4 + 2) / 3);
        for (int offset = 0; offset < bytes.length; offset += 3) {
            int first = bytes[offset] & 0xff;
            // Missing bytes of the last group count as zero, and the checks below drop the symbols
            // that would come only from them, so no '=' padding is ever written.
            int second = offset + 1 < bytes.length ? bytes[offset + 1] & 0xff : 0;
            int third = offset + 2 < bytes.length ? bytes[offset + 2] & 0xff : 0;
            result.append(ALPHABET[first >>> 2]);
            result.append(ALPHABET[((first & 0x03) << 4) | (second >>> 4)]);
            if (offset + 1 < bytes.length) {
                result.append(ALPHABET[((second & 0x0f) << 2) | (third >>> 6)]);
            }
            if (offset + 2 < bytes.length) {
                result.append(ALPHABET[third & 0x3f]);
            }
        }
        return result.toString();
    }

    public static byte[] toP256Coordinate(BigInteger value) {
        // toByteArray is two's complement and may add a leading zero sign byte, so a positive
        // 256-bit value can take 33 bytes; only that form is accepted beyond 32 bytes.
        byte[] raw = value.toByteArray();
        if (value.signum() < 0 || raw.length > 33 || (raw.length == 33 && raw[0] != 0)) {
            throw new IllegalArgumentException("Invalid P-256 coordinate");
        }
        byte[] result = new byte[32];
        int offset = raw.length == 33 ? 1 : 0;
        // Skips the sign byte and right-aligns the rest, e.g. a 31-byte value lands at index 1
        // with index 0 left zero.
        System.arraycopy(raw, offset, result, 32 - (raw.length - offset), raw.length - offset);
        return result;
    }

    public static boolean constantTimeEquals(String left, String right) {
        // Either side null gives false, even when both are null.
        if (left == null || right == null) {
            return false;
        }
        return java.security.MessageDigest.isEqual(
                left.getBytes(java.nio.charset.StandardCharsets.UTF_8),
                right.getBytes(java.nio.charset.StandardCharsets.UTF_8)
        );
    }

    @SneakyThrows
    public static String sha256Base64(String value) {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        // A 32-byte digest encodes to (32*4+2)/3 = 43 characters.
        return base64UrlEncode(MessageDigest.getInstance("SHA-256").digest(bytes));
    }

    /**
     * Reads one DER INTEGER at offset[0] and copies its magnitude right-aligned into the 32-byte
     * field at output[outputOffset]. Only the value bytes are written, so the leading part of that
     * field must already be zero. On return, offset[0] points just past the integer.
     */
    public static void copyEcdsaInteger(byte[] der, int[] offset, byte[] output, int outputOffset) {
        if (readEcdsaByte(der, offset) != 0x02) {
            throw new IllegalArgumentException("Invalid ECDSA integer");
        }
        int length = readEcdsaLength(der, offset);
        if (length < 1 || length > 33 || offset[0] + length > der.length) {
            throw new IllegalArgumentException("Invalid ECDSA integer length");
        }
        int start = offset[0];
        if ((der[start] & 0x80) != 0) {
            throw new IllegalArgumentException("Negative ECDSA integer");
        }
        // A leading zero byte is only allowed when it keeps the next byte positive.
        if (length > 1 && der[start] == 0x00) {
            start++;
            if ((der[start] & 0x80) == 0) {
                throw new IllegalArgumentException("Noncanonical ECDSA integer");
            }
            // E.g. a 33-byte value 00 80 ... becomes 32 bytes starting at 80, which then fits the
            // field.
            length--;
        }
        if (length > 32) {
            throw new IllegalArgumentException("Oversized ECDSA integer");
        }
        System.arraycopy(der, start, output, outputOffset + 32 - length, length);
        offset[0] = start + length;
    }

    /**
     * Returns the byte as 0..255 and advances the cursor; reading past the end throws instead of
     * indexing out of bounds.
     */
    public static int readEcdsaByte(byte[] value, int[] offset) {
        if (offset[0] >= value.length) {
            throw new IllegalArgumentException("Truncated ECDSA signature");
        }
        return value[offset[0]++] & 0xff;
    }

    /**
     * Accepts the short form (0..127) or the one-byte long form 0x81 with a value of 128..255.
     * Other long forms, and 0x81 followed by a value under 128, are rejected, so each length has a
     * single encoding.
     */
    public static int readEcdsaLength(byte[] value, int[] offset) {
        int first = readEcdsaByte(value, offset);
        if (first < 0x80) {
            return first;
        }
        if (first != 0x81) {
            throw new IllegalArgumentException("Invalid ECDSA length encoding");
        }
        int length = readEcdsaByte(value, offset);
        if (length < 0x80) {
            throw new IllegalArgumentException("Noncanonical ECDSA length");
        }
        return length;
    }

    /**
     * All values are in seconds. With now = 1000, issuedAt 1050 and expiresAt 605850 pass (a span
     * of exactly 604800, seven days), while expiresAt 605851 fails. The upper bound equals
     * Long.MAX_VALUE / 1000, so expiresAt times 1000 still fits in a long.
     */
    public static boolean isTimeWindowValid(long now, long issuedAt, long expiresAt) {
        // Allows the issue time to be up to 60 seconds ahead of the local clock.
        return issuedAt > 0L && issuedAt <= now + 60L
                && expiresAt > now && expiresAt > issuedAt
                && expiresAt - issuedAt <= 7L * 24L * 60L * 60L
                && expiresAt <= 9_223_372_036_854_775L;
    }
}
