package com.welrador.zinny.util;

import android.util.Base64;

import com.welrador.zinny.NZLog;

import jp.synotia.sdk.core.CipherHelper;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

/**
 * AES256 암호화.
 */
public final class AES256Cipher {

    private static final String TAG = "AES256Cipher";
    private AES256Cipher() {}

    /**
     * 문자열을 AES256(CBC)으로 암호화하여 Base64로 반환. 실패하면 null.
     *
     * 키는 키 문자열의 SHA-256, IV는 그 앞 16바이트이므로 같은 입력은 항상 같은 결과가 된다.
     */
    public static String encodeString(String key, String text) {
        try {
            // The 32-byte SHA-256 digest gives an AES-256 key for a key string of any length.
            byte[] keyBytes = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
            // The IV is the first 16 bytes of that digest, which is one AES block.
            byte[] iv = Arrays.copyOf(keyBytes, 16);
            byte[] encrypted = CipherHelper.getInstance("AES/CBC/PKCS5Padding")
                    .encryptWithIv(text.getBytes(StandardCharsets.UTF_8), iv, keyBytes);
            // NO_WRAP keeps the result on one line.
            return Base64.encodeToString(encrypted, Base64.NO_WRAP);
        } catch (Exception e) {
            // A null key or text is caught here too and also yields null.
            NZLog.e(TAG, "Unable to encrypt.", e);
            return null;
        }
    }
}
