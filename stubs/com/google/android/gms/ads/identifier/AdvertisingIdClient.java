// Stand-in for Play services' AdvertisingIdClient: an ad service that is not rebuilt here.
package com.google.android.gms.ads.identifier;

import android.content.Context;

import java.util.UUID;

public class AdvertisingIdClient {
  private static final String ID = UUID.randomUUID().toString();

  /** One random id per process. */
  public static Info getAdvertisingIdInfo(Context context) {
    return new Info();
  }

  public static final class Info {
    public String getId() {
      return ID;
    }
  }
}
