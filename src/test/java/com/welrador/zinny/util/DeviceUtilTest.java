/*
 * Tests DeviceUtil under Robolectric. The build getters return the matching Build fields, and the
 * key hash is the Base64 of a SHA digest of the installed package's signing certificate. The
 * device id is ANDROID_ID encrypted with the same key derivation as AES256Cipher.encodeString, and
 * Build.SERIAL is appended for one market only. All tests share the CoreManager singleton.
 */
package com.welrador.zinny.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Build;
import android.provider.Settings;
import android.util.Base64;

import com.welrador.zinny.core.CoreManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

@RunWith(RobolectricTestRunner.class)
public class DeviceUtilTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * CoreManager is a process-wide singleton, so a market set in one test would leak into the
     * next; null returns it to the unconfigured state.
     */
    @After
    public void resetConfiguration() {
        CoreManager.getInstance().setConfiguration(null);
    }

    @Test
    public void buildValuesAndKeyHash() throws Exception {
        assertEquals(Build.MODEL, DeviceUtil.getDeviceModel());
        assertEquals(Build.BRAND, DeviceUtil.getDeviceBrand());
        assertEquals(Build.SERIAL, DeviceUtil.getSerial());

        byte[] certificate = {1, 2, 3, 4};
        PackageInfo info = new PackageInfo();
        info.packageName = context.getPackageName();
        info.signatures = new Signature[] {new Signature(certificate)};
        // Installing the package through the Robolectric shadow gives getKeyHash a signature to
        // read; the expected value is computed the same way from the raw certificate bytes.
        shadowOf(context.getPackageManager()).installPackage(info);
        assertEquals(Base64.encodeToString(MessageDigest.getInstance("SHA").digest(certificate), Base64.NO_WRAP),
                DeviceUtil.getKeyHash(context));
    }

    @Test
    public void deviceIdIsEncryptedAndroidIdWithSerialOnAmazon() throws Exception {
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4");
        assertEquals("a1b2c3d4", DeviceUtil.getAndroidId(context));

        String deviceId = DeviceUtil.getDeviceId(context);
        // The AES key is the SHA-256 of the key string and the IV is its first 16 bytes, so a
        // successful decrypt shows getDeviceId uses that deterministic scheme.
        byte[] key = MessageDigest.getInstance("SHA-256").digest("YOUR_DEVICE_ID_KEY".getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(Arrays.copyOf(key, 16)));
        assertEquals("a1b2c3d4", new String(cipher.doFinal(Base64.decode(deviceId, Base64.NO_WRAP)),
                StandardCharsets.UTF_8));

        // Without a configuration the id is the bare ciphertext. One market keeps it unchanged,
        // and the other appends a colon and Build.SERIAL.
        CoreManager.getInstance().setConfiguration(new CoreManager.Configuration("google"));
        assertEquals(deviceId, DeviceUtil.getDeviceId(context));
        CoreManager.getInstance().setConfiguration(new CoreManager.Configuration("amazon"));
        assertEquals(deviceId + ":" + Build.SERIAL, DeviceUtil.getDeviceId(context));
    }

    @Test
    public void missingContextOrAndroidIdGivesEmptyIdAndNoKeyHash() {
        // A null context and an unset ANDROID_ID both give an empty string, while getKeyHash with
        // a null context gives null.
        assertEquals("", DeviceUtil.getDeviceId(null));
        assertEquals("", DeviceUtil.getDeviceId(context));
        assertNull(DeviceUtil.getKeyHash(null));
    }
}
