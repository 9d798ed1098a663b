package de.rendavia.mticket.common;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.zip.GZIPInputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import de.rendavia.mticket.backend.BackendConfig;
import de.rendavia.mticket.io.StreamUtils;

/**
 * The cipher of encrypted server data and of the preferences: AES-256 in CBC mode with PKCS#5
 * padding. The data is a random 16-byte IV followed by the cipher text. The key is the SHA-256
 * digest of the key material; for server data that is the UTF-8 API key of the current backend.
 */
public final class CryptoUtil {

    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final int IV_LENGTH = 16;

    private CryptoUtil() {
    }

    /**
     * @return the key of the current backend's encrypted data, or null while its API key is unset
     */
    public static byte[] getKey() {
        String apiKey = BackendConfig.getInstance().getSigningKey();
        return apiKey == null ? null : keyOf(apiKey.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * @return the AES key for the given key material
     */
    public static byte[] keyOf(byte[] material) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(material);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public static byte[] encrypt(byte[] data, byte[] key) {
        try {
            byte[] iv = new byte[IV_LENGTH];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            byte[] encrypted = cipher.doFinal(data);
            byte[] result = Arrays.copyOf(iv, IV_LENGTH + encrypted.length);
            System.arraycopy(encrypted, 0, result, IV_LENGTH, encrypted.length);
            return result;
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * @throws IOException if there is no key or the data was not encrypted with it
     */
    public static byte[] decrypt(byte[] data, byte[] key) throws IOException {
        if (key == null || data == null || data.length < 2 * IV_LENGTH) {
            throw new IOException("No encrypted data or no key");
        }
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"),
                    new IvParameterSpec(data, 0, IV_LENGTH));
            return cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
        } catch (GeneralSecurityException e) {
            throw new IOException("Data could not be decrypted", e);
        }
    }

    /**
     * @throws CharacterCodingException if the data is not UTF-8 text
     */
    public static String decodeToString(byte[] data) throws CharacterCodingException {
        return StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(data)).toString();
    }

    /**
     * @return the UTF-8 text of gzip-compressed data
     */
    public static String decompress(byte[] data) throws IOException {
        InputStream in = new GZIPInputStream(new ByteArrayInputStream(data));
        try {
            return decodeToString(StreamUtils.readBytes(in));
        } finally {
            in.close();
        }
    }
}
