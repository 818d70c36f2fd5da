/*
 * Stand-in for Google Play services' advertising id client (play-services-ads-identifier), whose
 * real client checks Google's signature on Play services, which no device here has. Only the
 * members that ClozeNative calls. The id is this device's own: made on first use and kept.
 */
package com.google.android.gms.ads.identifier;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class AdvertisingIdClient {
  public static synchronized Info getAdvertisingIdInfo(Context context) {
    SharedPreferences store = context.getSharedPreferences("advertising_id", Context.MODE_PRIVATE);
    String id = store.getString("id", null);
    if (id == null) {
      id = UUID.randomUUID().toString();
      store.edit().putString("id", id).commit();
    }
    return new Info(id);
  }

  public static final class Info {
    private final String id;

    Info(String id) {
      this.id = id;
    }

    public String getId() {
      return id;
    }
  }
}
