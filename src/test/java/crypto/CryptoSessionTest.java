/*
 * Tests CryptoSession.forKey against a config built per app id. With encryption on and a key set,
 * encrypt returns an object with pkv, ekey and payload: ekey is the AES session key sealed under
 * the config's RSA public key, and payload decrypts with EncryptUtils. Objects pass through
 * unchanged when encryption is off or no usable key is set. decrypt returns its argument as it is
 * whenever it cannot open it.
 */
package crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import android.util.Base64;

import cn.dataeye.android.DataEyeConfig;

import java.security.KeyPair;
import java.security.KeyPairGenerator;

import javax.crypto.Cipher;

import org.json.JSONObject;
import org.junit.Test;

/** Report payloads under the config's public key, and everything that passes them through. */
public class CryptoSessionTest {
  /**
   * One RSA pair is made when the class loads and is reused by every config in these tests.
   */
  private static final KeyPair PAIR = keyPair();

  @Test
  public void encryptsUnderTheConfigKeyAndDecryptsBack() throws Exception {
    CryptoSession session = CryptoSession.forKey("encrypts", config("encrypts", true, PAIR));
    JSONObject data = new JSONObject().put("event", "walk_done").put("steps", 120);
    JSONObject sealed = session.encrypt(data);

    // pkv carries the version given to EncryptKey in config, 7.
    assertEquals(7, sealed.getInt("pkv"));
    assertFalse(sealed.toString().contains("walk_done"));
    Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
    rsa.init(Cipher.DECRYPT_MODE, PAIR.getPrivate());
    // Unwrapping ekey with the private key recovers the raw session key, 16 bytes for AES-128.
    byte[] sessionKey = rsa.doFinal(Base64.decode(sealed.getString("ekey"), Base64.NO_WRAP));
    assertEquals(16, sessionKey.length);
    assertEquals(data.toString(), EncryptUtils.decryptData(sessionKey, sealed.getString("payload")));
    assertEquals(data.toString(), session.decrypt(sealed).toString());

    // A session for another app id seals under its own session key, so this session cannot open it
    // and hands back the very same object.
    JSONObject foreign = CryptoSession.forKey("other", config("other", true, PAIR)).encrypt(data);
    assertSame("another session's payload does not decrypt", foreign, session.decrypt(foreign));
  }

  @Test
  public void passesPlainObjectsThrough() throws Exception {
    JSONObject data = new JSONObject().put("steps", 1);
    assertSame(data, CryptoSession.forKey("off", config("off", false, PAIR)).encrypt(data));
    assertSame(data, CryptoSession.forKey("no-key", config("no-key", true, null)).encrypt(data));
    DataEyeConfig blank = config("blank", true, null);
    // An empty public key counts as no key, so encrypt passes the object through.
    blank.setSecretKey(new EncryptKey("", 1));
    assertSame(data, CryptoSession.forKey("blank", blank).encrypt(data));

    CryptoSession fresh = CryptoSession.forKey("fresh", config("fresh", true, PAIR));
    JSONObject sealed = CryptoSession.forKey("encrypts-too", config("encrypts-too", true, PAIR)).encrypt(data);
    // A session that has never encrypted holds no session key yet, so even a real sealed object
    // comes back untouched.
    assertSame("no key before the first encrypt", sealed, fresh.decrypt(sealed));
    fresh.encrypt(data);
    // A plain object without ekey and payload is returned as it is.
    assertSame(data, fresh.decrypt(data));
  }

  private static DataEyeConfig config(String appId, boolean encrypt, KeyPair pair) {
    DataEyeConfig config = DataEyeConfig.getInstance(null, appId, "https://localhost/report");
    config.enableEncrypt(encrypt);
    // The public key goes in as Base64 X.509 bytes with version 7; without a pair no key is set.
    if (pair != null) config.setSecretKey(new EncryptKey(Base64.encodeToString(pair.getPublic().getEncoded(), Base64.NO_WRAP), 7));
    return config;
  }

  private static KeyPair keyPair() {
    try {
      KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
      generator.initialize(2048);
      return generator.generateKeyPair();
    } catch (Exception e) {
      // Wrapped unchecked so the static field initializer can call it.
      throw new IllegalStateException(e);
    }
  }
}
