// Stand-in for the DataEye analytics SDK's config: an analytics service that is not rebuilt here.
package cn.dataeye.android;

import android.content.Context;

import crypto.EncryptKey;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds encryption settings and mode for one appId; getInstance returns the same config whenever
 * an appId repeats, ignoring context and serverUrl.
 */
public class DataEyeConfig {
  private static final Map<String, DataEyeConfig> configs = new HashMap<>();

  final String appId;
  private ModeEnum mode;
  private boolean enableEncrypt;
  private EncryptKey secretKey;

  private DataEyeConfig(String appId) {
    this.appId = appId;
  }

  /** One config per appId. */
  public static synchronized DataEyeConfig getInstance(Context context, String appId, String serverUrl) {
    DataEyeConfig config = configs.get(appId);
    if (config == null) {
      config = new DataEyeConfig(appId);
      configs.put(appId, config);
    }
    return config;
  }

  public void setMode(ModeEnum mode) {
    this.mode = mode;
  }

  public void enableEncrypt(boolean enable) {
    enableEncrypt = enable;
  }

  public void setSecretKey(EncryptKey key) {
    secretKey = key;
  }

  public boolean isEnableEncrypt() {
    return enableEncrypt;
  }

  public EncryptKey getSecreteKey() {
    return secretKey;
  }

  public enum ModeEnum { DEBUG }
}
