// Stand-in for the DataEye analytics SDK: an analytics service that is not rebuilt here. It reports
// nothing; track writes the event it would report to the log under the tag "DataEye".
package cn.dataeye.android;

import android.util.Log;

import crypto.CryptoSession;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class DataEyeAnalyticsSDK {
  private static final Map<DataEyeConfig, DataEyeAnalyticsSDK> instances = new HashMap<>();

  private final DataEyeConfig config;
  private final String distinctId = UUID.randomUUID().toString();
  private final List<AutoTrackEventType> autoTrack = new ArrayList<>();
  private String accountId;
  private JSONObject superProperties = new JSONObject();

  private DataEyeAnalyticsSDK(DataEyeConfig config) {
    this.config = config;
  }

  /** One SDK per config. */
  public static synchronized DataEyeAnalyticsSDK sharedInstance(DataEyeConfig config) {
    DataEyeAnalyticsSDK sdk = instances.get(config);
    if (sdk == null) {
      sdk = new DataEyeAnalyticsSDK(config);
      instances.put(config, sdk);
    }
    return sdk;
  }

  public synchronized String getDistinctId() {
    return distinctId;
  }

  public synchronized void login(String accountId) {
    this.accountId = accountId;
  }

  public synchronized void setSuperProperties(JSONObject properties) {
    superProperties = properties;
  }

  public synchronized void enableAutoTrack(List<AutoTrackEventType> types) {
    autoTrack.addAll(types);
  }

  public synchronized void track(String eventName, JSONObject properties) {
    try {
      JSONObject merged = new JSONObject(superProperties.toString());
      for (Iterator<String> keys = properties.keys(); keys.hasNext(); ) {
        String key = keys.next();
        merged.put(key, properties.get(key));
      }
      JSONObject event = new JSONObject()
          .put("#event_name", eventName)
          .put("#distinct_id", distinctId)
          .put("#account_id", accountId == null ? JSONObject.NULL : accountId)
          .put("properties", merged);
      // What would be reported goes through the config's encryption, as the report payload would.
      Log.i("DataEye", CryptoSession.forKey(config.appId, config).encrypt(event).toString());
    } catch (JSONException ignored) {
      // An event that can't be written is dropped, as the SDK drops it.
    }
  }

  public enum AutoTrackEventType { APP_INSTALL, APP_START, APP_END }
}
