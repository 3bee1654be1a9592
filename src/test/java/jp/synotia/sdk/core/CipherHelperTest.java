/*
 * Tests CipherHelper against the platform Cipher. Output of encryptWithIv decrypts with a plain
 * AES/CBC cipher under the same key and IV. A later encrypt call without an IV returns the same
 * bytes, so the helper keeps using the IV it was given. hmac with a null algorithm computes
 * HMAC-SHA256.
 */
package jp.synotia.sdk.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CipherHelperTest {

    @Test
    public void encryptWithIvThenEncryptReusesIt() throws Exception {
        // A 32-byte key selects AES-256, and the 16-byte IV matches the AES block size.
        byte[] key = "0123456789abcdef0123456789abcdef".getBytes(StandardCharsets.US_ASCII);
        byte[] iv = "fedcba9876543210".getBytes(StandardCharsets.US_ASCII);
        byte[] data = "secret message".getBytes(StandardCharsets.UTF_8);
        CipherHelper helper = CipherHelper.getInstance("AES/CBC/PKCS5Padding");

        byte[] encrypted = helper.encryptWithIv(data, iv, key);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        assertArrayEquals(data, cipher.doFinal(encrypted));
        assertArrayEquals(encrypted, helper.encrypt(data, key));
    }

    @Test
    public void hmacDefaultsToSha256() throws Exception {
        // RFC 4231, test case 2.
        byte[] mac = CipherHelper.hmac(null, "what do ya want for nothing?".getBytes(StandardCharsets.US_ASCII),
                "Jefe".getBytes(StandardCharsets.US_ASCII));
        // Formatting as 64 zero-padded hex digits keeps leading zero bytes that BigInteger would
        // drop.
        assertEquals("5bdcc146bf60754e6a042426089575c75a003f089d2739839dec58b964ec3843",
                String.format("%064x", new BigInteger(1, mac)));
    }
}
