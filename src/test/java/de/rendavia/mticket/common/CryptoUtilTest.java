package de.rendavia.mticket.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPOutputStream;

import de.rendavia.mticket.backend.BackendConfig;

/**
 * The schemes the backend shares with the app: keyed hashes for signatures, and the cipher of
 * encrypted responses and files under the backend's API key.
 */
@RunWith(RobolectricTestRunner.class)
public class CryptoUtilTest {

    @After
    public void tearDown() {
        BackendConfig.getInstance().setApiKey(null);
    }

    @Test
    public void keyedHashIsHmacSha256InLowerCaseHex() {
        assertEquals("5bdcc146bf60754e6a042426089575c75a003f089d2739839dec58b964ec3843",
                HashUtil.hash("what do ya want for nothing?", "Jefe"));
    }

    @Test
    public void dataEncryptedUnderTheApiKeyIsDecryptedAndDecompressed() throws IOException {
        BackendConfig.getInstance().setApiKey("secret");
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        GZIPOutputStream gzip = new GZIPOutputStream(zipped);
        gzip.write("[{\"week\":1}]".getBytes(StandardCharsets.UTF_8));
        gzip.close();
        byte[] encrypted = CryptoUtil.encrypt(zipped.toByteArray(),
                CryptoUtil.keyOf("secret".getBytes(StandardCharsets.UTF_8)));

        assertEquals("[{\"week\":1}]", CryptoUtil.decompress(CryptoUtil.decrypt(encrypted, CryptoUtil.getKey())));

        // without an API key there is no key, and the response goes to the plain fallback
        BackendConfig.getInstance().setApiKey(null);
        try {
            CryptoUtil.decrypt(encrypted, CryptoUtil.getKey());
            fail("decrypted without a key");
        } catch (IOException expected) {
        }
    }
}
