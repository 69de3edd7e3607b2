/*
 * Keeps one encryption session per string key in a static, lock-guarded map, so every caller using
 * the same key shares one session key. The first forKey call for a key fixes that session's
 * config, and later calls with the same key get the existing session and their config is ignored.
 * encrypt creates the session key lazily through prepareKey and wraps the data as "ekey", "pkv"
 * and "payload". decrypt can only work on a session that has already created its key through
 * encrypt. Both methods hand back their input unchanged when they cannot finish.
 */
package crypto;

import android.text.TextUtils;

import cn.dataeye.android.DataEyeConfig;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 数据的加解密操作
 */
public class CryptoSession {

    // 缓存的会话
    private static final Map<String, CryptoSession> sessions = new HashMap<>();

    /**
     * Set by prepareKey and then reused by every encrypt and decrypt call on this session; it is
     * only regenerated while encodedKey is still empty.
     */
    private byte[] sessionKey = null;
    private String encodedKey = null;
    private DataEyeConfig config;

    private CryptoSession(DataEyeConfig config) {
        this.config = config;
    }

    /**
     * 获取缓存的加密会话，不存在时创建
     */
    public static CryptoSession forKey(String key, DataEyeConfig config) {
        //加锁避免多线程同步问题
        synchronized (sessions) {
            // A session is created only when the key is missing, so the config passed on a later
            // call for an existing key has no effect.
            CryptoSession session = sessions.get(key);
            if (session == null) {
                session = new CryptoSession(config);
                sessions.put(key, session);
            }
            return session;
        }
    }

    /**
     * 传输数据加密
     */
    public JSONObject encrypt(JSONObject data) {
        try {
            // With no config or encryption turned off, the caller gets the original plaintext
            // object back.
            if (config == null || !config.isEnableEncrypt()) {
                return data;
            }

            EncryptKey key = config.getSecreteKey();
            if (!isKeyUsable(key)) {
                return data;
            }

            // prepareKey can leave the key fields unset when generation fails, and the check below
            // then falls back to plaintext.
            prepareKey();
            if (null == sessionKey || TextUtils.isEmpty(encodedKey)) {
                return data;
            }

            // The same session key encrypts every payload of this session; only the
            // public-key-wrapped copy travels with the data.
            String encryptedData = EncryptUtils.encryptData(sessionKey, data.toString());

            JSONObject payload = new JSONObject();
            payload.put("ekey", encodedKey);      // 加密后的会话密钥
            payload.put("pkv", key.version);      // 密钥版本
            payload.put("payload", encryptedData);// 加密后的数据
            return payload;
        } catch (Exception ignored) {
            // Any failure, including a JSON put, also returns the original unencrypted data.
            return data;
        }
    }

    /**
     * 解密
     */
    public JSONObject decrypt(JSONObject encryptedPayload) {
        // A session that never ran encrypt has no sessionKey, so encrypted input is returned as it
        // is.
        if (!EncryptUtils.isEncrypted(encryptedPayload) || sessionKey == null) {
            return encryptedPayload;
        }

        String encryptedData = encryptedPayload.optString("payload");
        String decryptedData = EncryptUtils.decryptData(sessionKey, encryptedData);
        try {
            // If the decrypted text is not a JSON object, the encrypted payload is returned
            // unchanged.
            return new JSONObject(decryptedData);
        } catch (Exception ignored) {
            return encryptedPayload;
        }
    }

    /**
     * 准备会话密钥
     */
    private void prepareKey() {
        // Both fields must be present; if only sessionKey survived a failed wrap, a new key is
        // generated and wrapped.
        if (sessionKey != null && !TextUtils.isEmpty(encodedKey)) {
            return;
        }
        if (config == null || !isKeyUsable(config.getSecreteKey())) {
            return;
        }
        try {
            sessionKey = EncryptUtils.generateSessionKey();
            // encodedKey is the session key encrypted with the configured public key, and it is
            // sent as "ekey".
            encodedKey = EncryptUtils.encryptSessionKey(config.getSecreteKey().publicKey, sessionKey);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 查询已缓存的加密会话
     */
    public static CryptoSession find(String key) {
        synchronized (sessions) {
            return sessions.get(key);
        }
    }

    /**
     * 密钥是否能使用
     */
    private boolean isKeyUsable(EncryptKey key) {
        return key != null && !TextUtils.isEmpty(key.publicKey);
    }
}
