/*
 * Stand-in for the Play Store's side of the install referrer, which no device here has: the package
 * com.android.vending with the referrer service that installreferrer's client binds, answering the
 * referrer that the app was installed with.
 */
package com.eldetia.app.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Bundle;

import com.google.android.finsky.externalreferrer.IGetInstallReferrerService;

public class PlayStore extends IGetInstallReferrerService.Stub {
  private final String referrer;
  private final long installed = System.currentTimeMillis() / 1000;

  private PlayStore(String referrer) {
    this.referrer = referrer;
  }

  public static void install(Application app, String referrer) {
    ComponentName service = new ComponentName("com.android.vending", "com.google.android.finsky.externalreferrer.GetInstallReferrerService");
    PackageInfo store = new PackageInfo();
    store.packageName = service.getPackageName();
    store.versionCode = 80837300;
    shadowOf(app.getPackageManager()).installPackage(store);
    shadowOf(app.getPackageManager()).addServiceIfNotPresent(service);
    shadowOf(app.getPackageManager()).addIntentFilterForService(service, new IntentFilter("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE"));
    shadowOf(app).setComponentNameAndServiceForBindService(service, new PlayStore(referrer));
  }

  @Override
  public Bundle c(Bundle request) {
    Bundle details = new Bundle();
    details.putString("install_referrer", referrer);
    details.putLong("referrer_click_timestamp_seconds", installed);
    details.putLong("install_begin_timestamp_seconds", installed);
    return details;
  }
}
