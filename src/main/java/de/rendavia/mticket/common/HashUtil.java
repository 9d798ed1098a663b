/*
 * Turns UTF-8 text into a lower-case hex digest: the one-argument hash runs plain SHA-256, and the
 * two-argument one runs HMAC-SHA256 keyed with the key's UTF-8 bytes. Both pass the raw digest
 * bytes to toHex.
 */
package de.rendavia.mticket.common;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Hashes of UTF-8 text as lower-case hex: SHA-256 without a key, HMAC-SHA256 with one.
 */
public final class HashUtil {

    private HashUtil() {
    }

    public static String hash(String data) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            return toHex(digest.digest(data.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            // The checked exception is rethrown unchecked, so callers need no try block.
            throw new IllegalStateException(e);
        }
    }

    /**
     * @param key the secret; must not be null or empty
     */
    public static String hash(String data, String key) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            // An empty key makes SecretKeySpec throw IllegalArgumentException, which is not caught
            // here and reaches the caller.
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return toHex(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String toHex(byte[] bytes) {
        StringBuilder hex = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // The high nibble is written first. The mask removes sign extension: byte 0xAF shifted
            // gives 0xFA, masked 0xA, so "af".
            hex.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
        }
        return hex.toString();
    }
}
