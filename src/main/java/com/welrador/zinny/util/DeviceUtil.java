/*
 * Static helpers that read device facts from Build, Settings.Secure and the package manager.
 * getDeviceId builds an identifier from the Android ID through AES256Cipher. For Amazon markets it
 * adds the serial number. getKeyHash turns the app signing certificate into a Base64 SHA digest.
 */
package com.welrador.zinny.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;

import com.welrador.zinny.NZLog;
import com.welrador.zinny.core.CoreManager;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 디바이스 정보(Device ID 등) 제공.
 */
public final class DeviceUtil {

    private static final String TAG = "DeviceUtil";
    private DeviceUtil() {}

    /**
     * 디바이스의 모델명을 반환.
     */
    public static String getDeviceModel() {
        return Build.MODEL;
    }

    /**
     * 디바이스 모델의 브랜드명 반환.
     */
    public static String getDeviceBrand() {
        return Build.BRAND;
    }

    /**
     * 시리얼번호 반환.
     */
    public static String getSerial() {
        return Build.SERIAL;
    }

    /**
     * 기기 아이디 반환.
     *
     * 기기 아이디는 Android ID를 AES256 Encryption하여 사용한다.
     */
    public static String getDeviceId(Context context) {
        // A null context yields an empty id rather than an exception.
        if (context == null) {
            return "";
        }

        String deviceId = "";
        String androidId = getAndroidId(context);

        if (!TextUtils.isEmpty(androidId)) {
            // If the cipher returns null, the raw Android ID is used as the device id instead.
            String encryptedDeviceId = AES256Cipher.encodeString("YOUR_DEVICE_ID_KEY", androidId);
            NZLog.d(TAG, "Android ID: " + androidId);
            NZLog.d(TAG, "Encrypted Device ID: " + encryptedDeviceId);

            if (encryptedDeviceId == null) {
                encryptedDeviceId = androidId;
            }

            deviceId = encryptedDeviceId;

            // When the configured market name contains "amazon", the serial is appended after a
            // colon. For example, "XyZ" with serial "R58M" becomes "XyZ:R58M". The configuration
            // is checked for null first. If the Android ID is empty, this step is skipped and ""
            // is returned.
            if ((CoreManager.getInstance().getConfiguration() != null) && CoreManager.getInstance().getConfiguration().getMarket().contains("amazon")) {
                // "encrypted(android_id):serial"
                deviceId = deviceId + ":" + getSerial();
            }
        }

        return deviceId;
    }

    /**
     * Android ID를 반환.
     */
    public static String getAndroidId(Context context) {
        // The value comes from the content resolver and may be null. getDeviceId treats null and
        // "" the same through TextUtils.isEmpty.
        return context == null ? "" : Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Generate Key Hash.
     */
    public static String getKeyHash(final Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            if (info == null) {
                return null;
            }
            // Only the first signature is hashed, because the loop returns on its first success. A
            // later signature is tried only if the digest algorithm is unavailable.
            for (Signature signature : info.signatures) {
                try {
                    MessageDigest md = MessageDigest.getInstance("SHA");
                    md.update(signature.toByteArray());
                    // NO_WRAP keeps the Base64 hash on one line with no trailing newline.
                    return Base64.encodeToString(md.digest(), Base64.NO_WRAP);
                } catch (NoSuchAlgorithmException e) {
                    NZLog.w(TAG, "Unable to get MessageDigest. signature=" + signature, e);
                }
            }
        } catch (Exception e) {
            NZLog.e(TAG, e.toString(),e);
        }
        // Reached when there are no usable signatures or any exception is caught, such as a null
        // context or an unknown package.
        return null;
    }

}
