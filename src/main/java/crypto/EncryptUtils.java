/*
 * Encrypts data for upload with a hybrid scheme: a random AES-128 session key seals text with
 * AES/GCM, and the session key itself is sealed with an RSA public key given as Base64 X.509
 * bytes. The caller generates the session key once, wraps it with encryptSessionKey for the
 * receiver, and passes the same raw key to encryptData and decryptData. The one static
 * SecureRandom supplies both the key bytes and the IVs. A payload is Base64 of a 12-byte IV
 * followed by the GCM ciphertext and its tag, and decryptData splits it at the same offset.
 */
package crypto;

import android.util.Base64;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

/**
 * 会话密钥与数据的加解密工具
 */
public class EncryptUtils {

    /**
     * GCM nonce size; encryptData writes exactly this many bytes first and decryptData reads the
     * IV from the same offset, so changing it breaks existing payloads.
     */
    private static final int IV_LENGTH = 12;
    /**
     * GCM appends a tag of this many bits to the ciphertext, so a 5-byte text seals to 12 + 5 + 16
     * = 33 bytes before Base64.
     */
    private static final int TAG_BITS = 128;
    private static final SecureRandom random = new SecureRandom();

    /**
     * 生成 AES-128 会话密钥
     */
    public static byte[] generateSessionKey() throws Exception {
        KeyGenerator generator = KeyGenerator.getInstance("AES");
        generator.init(128, random);
        return generator.generateKey().getEncoded();
    }

    /**
     * 用 RSA 公钥加密会话密钥，返回 Base64
     */
    public static String encryptSessionKey(String publicKey, byte[] sessionKey) throws Exception {
        PublicKey key = KeyFactory.getInstance("RSA")
                .generatePublic(new X509EncodedKeySpec(Base64.decode(publicKey, Base64.NO_WRAP)));
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        return Base64.encodeToString(cipher.doFinal(sessionKey), Base64.NO_WRAP);
    }

    /**
     * AES/GCM 加密数据，IV 在前，返回 Base64
     */
    public static String encryptData(byte[] sessionKey, String text) throws Exception {
        byte[] iv = new byte[IV_LENGTH];
        // A fresh IV on every call, because GCM must not reuse an IV under the same key.
        random.nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(sessionKey, "AES"), new GCMParameterSpec(TAG_BITS, iv));
        byte[] sealed = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
        return Base64.encodeToString(ByteBuffer.allocate(iv.length + sealed.length).put(iv).put(sealed).array(), Base64.NO_WRAP);
    }

    /**
     * 解密数据，无法解密时返回 null
     */
    public static String decryptData(byte[] sessionKey, String data) {
        try {
            byte[] bytes = Base64.decode(data, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(sessionKey, "AES"), new GCMParameterSpec(TAG_BITS, bytes, 0, IV_LENGTH));
            // Any exception, including a failed tag check under the wrong session key or bad
            // Base64, ends as null.
            return new String(cipher.doFinal(bytes, IV_LENGTH, bytes.length - IV_LENGTH), StandardCharsets.UTF_8);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * 是否为 encrypt() 写出的加密数据
     */
    public static boolean isEncrypted(JSONObject json) {
        // True only for a non-null object that has both keys; their values are not checked.
        return json != null && json.has("ekey") && json.has("payload");
    }
}
