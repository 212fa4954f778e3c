// Stand-in for Google Play services' advertising id client
// (com.google.android.gms:play-services-ads-identifier, not served by any registry here).
// Play services are there when the system property "com.google.android.gms.available" is "true";
// else the call fails as it does on a device without them. The id is made once per device and kept
// in the app's SharedPreferences; the limit flag is the system property
// "com.google.android.gms.ads.limitAdTracking" ("true" or not).
package com.google.android.gms.ads.identifier;

import android.content.Context;
import android.content.SharedPreferences;
import java.io.IOException;
import java.util.UUID;

public class AdvertisingIdClient {
  static final String AVAILABLE = "com.google.android.gms.available";
  static final String LIMIT_AD_TRACKING = "com.google.android.gms.ads.limitAdTracking";
  private static final String PREFS = "com.google.android.gms.ads.identifier";
  private static final String KEY_ID = "adid";

  public static Info getAdvertisingIdInfo(Context context) throws IOException {
    if (!Boolean.getBoolean(AVAILABLE)) {
      throw new IOException("Google Play services are not available");
    }
    SharedPreferences prefs =
        context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    String id;
    synchronized (AdvertisingIdClient.class) {
      id = prefs.getString(KEY_ID, null);
      if (id == null) {
        id = UUID.randomUUID().toString();
        prefs.edit().putString(KEY_ID, id).commit();
      }
    }
    return new Info(id, Boolean.getBoolean(LIMIT_AD_TRACKING));
  }

  public static final class Info {
    private final String id;
    private final boolean limitAdTracking;

    public Info(String id, boolean limitAdTracking) {
      this.id = id;
      this.limitAdTracking = limitAdTracking;
    }

    public String getId() {
      return id;
    }

    public boolean isLimitAdTrackingEnabled() {
      return limitAdTracking;
    }
  }
}
