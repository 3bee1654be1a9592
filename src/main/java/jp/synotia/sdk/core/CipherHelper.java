package jp.synotia.sdk.core;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * データ暗号(共通鍵暗号)を行うクラス
 */
public class CipherHelper {
    private String transformation = null;
    private String algorithm = null;
    private Cipher cipher = null;
    private byte[] iv = null;

    /**
     * Instances come only from getInstance, so transformation and cipher are always set before
     * use.
     */
    private CipherHelper() {
        // empty
    }

    /**
     * インスタンスの取得<br>
     *
     * @param transformation 暗号化の際に使用する変換方法を表すためのトランスフォーメーション
     * @return インスタンス
     * @throws NoSuchPaddingException 要求された変換がパディングの要求で使用不可能の場合
     * @throws NoSuchAlgorithmException 変換の一部である要求されたアルゴリズムが実装されている provider がない場合
     */
    public static CipherHelper getInstance(String transformation) throws NoSuchPaddingException, NoSuchAlgorithmException {
        CipherHelper c = new CipherHelper();
        // The key algorithm is the part before the first slash, e.g. "AES/CBC/PKCS5Padding" gives
        // "AES"; a transformation with no slash is used whole.
        int slashIndex = transformation.indexOf('/');
        if (slashIndex < 0) {
            c.algorithm = transformation;
        } else {
            c.algorithm = transformation.substring(0, slashIndex);
        }
        c.transformation = transformation;
        // Throws here if no provider supports the transformation, so a returned helper always
        // holds a usable Cipher.
        c.cipher = Cipher.getInstance(transformation);
        return c;
    }

    /**
     * HMACの算出<br>
     *
     * @param algorithm HMACに使うアルゴリズム
     * @param data データ
     * @param key 鍵(任意の長さ)
     * @return HMAC
     * @throws NoSuchAlgorithmException 指定されたアルゴリズムが実装されている provider がない場合
     * @throws InvalidKeyException 無効な鍵でのエラー
     */
    public static byte[] hmac(String algorithm, byte[] data, byte[] key) throws NoSuchAlgorithmException, InvalidKeyException {
        if (data == null || key == null) {
            throw new NullPointerException("data or key is null");
        }
        // A null or empty algorithm falls back to HmacSHA256.
        if (algorithm == null || algorithm.isEmpty()) {
            algorithm = "HmacSHA256";
        }
        // The key spec is tagged with the same algorithm name the Mac is created for.
        SecretKeySpec secretKey = new SecretKeySpec(key, algorithm);
        Mac mac = Mac.getInstance(algorithm);
        mac.init(secretKey);
        return mac.doFinal(data);
    }

    /**
     * Guards against a helper whose transformation was never set.
     */
    private void checkTransformation() {
        if (this.transformation == null) {
            throw new NullPointerException("transformation is null");
        }
    }

    /**
     * 暗号化の実行<br>
     * 初期化ベクトルを指定しない暗号化(前回の初期化ベクトルがあればそれを使用)
     *
     * @param data 平文データ または パディング付き平文データ
     * @param key 鍵
     * @return 暗号文
     * @throws InvalidAlgorithmParameterException 初期化ベクトルが適切ではない場合
     * @throws InvalidKeyException 無効な鍵の場合
     * @throws BadPaddingException データが復号中に適切にパディングされない場合
     * @throws IllegalBlockSizeException Cipherがブロック型で入力サイズがブロックサイズの整数倍でない場合
     */
    public byte[] encrypt(byte[] data, byte[] key) throws InvalidAlgorithmParameterException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException {
        // Passing a null iv reuses the iv kept from the previous call, if there is one.
        return encryptWithIv(data, null, key);
    }

    /**
     * 暗号化の実行<br>
     * 初期化ベクトルを指定した暗号化(nullの場合は前回の初期化ベクトルを使用)
     *
     * @param data 平文データ または パディング付き平文データ
     * @param iv 初期化ベクトル
     * @param key 鍵
     * @return 暗号文
     * @throws InvalidAlgorithmParameterException 初期化ベクトルが適切ではない場合
     * @throws InvalidKeyException 無効な鍵の場合
     * @throws BadPaddingException データが復号中に適切にパディングされない場合
     * @throws IllegalBlockSizeException Cipherがブロック型で入力サイズがブロックサイズの整数倍でない場合
     */
    public byte[] encryptWithIv(byte[] data, byte[] iv, byte[] key) throws InvalidAlgorithmParameterException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException {
        if (data == null || key == null) {
            throw new NullPointerException("data or key is null");
        }
        checkTransformation();

        IvParameterSpec ivParam = null;
        // Fallback to the stored iv; on the first call with no iv this stays null.
        if (iv == null) {
            iv = this.iv;
        }
        if (iv != null) {
            ivParam = new IvParameterSpec(iv);
        }
        SecretKeySpec secretKey = new SecretKeySpec(key, this.algorithm);
        if (ivParam != null) {
            cipher.init(Cipher.ENCRYPT_MODE, secretKey, ivParam);
        } else {
            cipher.init(Cipher.ENCRYPT_MODE, secretKey);
        }
        // Stored after init so the next encrypt without an iv repeats the same iv; a mode that
        // takes no iv stores null.
        this.iv = cipher.getIV();
        return cipher.doFinal(data);
    }
}
