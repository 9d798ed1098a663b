package de.rendavia.mticket.crypto;

import android.util.Base64;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import de.rendavia.mticket.common.CryptoUtil;

/**
 * Encrypts preference values with {@link CryptoUtil}'s cipher under the key material of a
 * {@link ByteProvider}, such as the per-key {@link DeviceKeyBuilder}. Values are stored as Base64
 * text.
 */
public final class PrefsCipher {

    private PrefsCipher() {
    }

    /**
     * @return the encrypted text, or null for null
     */
    public static String encrypt(String value, ByteProvider keyProvider) {
        if (value == null) {
            return null;
        }
        byte[] key = CryptoUtil.keyOf(keyProvider.toBytes());
        return Base64.encodeToString(
                CryptoUtil.encrypt(value.getBytes(StandardCharsets.UTF_8), key), Base64.NO_WRAP);
    }

    /**
     * @return the plain value, or null if the text was not encrypted under this key
     */
    public static String decrypt(String value, ByteProvider keyProvider) {
        if (value == null) {
            return null;
        }
        try {
            byte[] key = CryptoUtil.keyOf(keyProvider.toBytes());
            return CryptoUtil.decodeToString(CryptoUtil.decrypt(Base64.decode(value, Base64.NO_WRAP), key));
        } catch (IOException | IllegalArgumentException e) {
            return null;
        }
    }
}
