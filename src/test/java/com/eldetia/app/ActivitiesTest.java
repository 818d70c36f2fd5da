package com.eldetia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;
import android.content.pm.ActivityInfo;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.eldetia.app.start.Host;

import org.apache.cordova.CordovaActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.Page.class)
public class ActivitiesTest {
  @Test
  public void clozeStartsAndLoadsItsLaunchUrl() throws Exception {
    Host host = new Host("Cloze");
    CordovaActivity activity = (CordovaActivity) host.controller.get();
    assertTrue(Host.log.toString().contains("[page] load https://www.app.example/\n"));
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
    assertNotNull(activity.getSystemService(NotificationManager.class).getNotificationChannel("notifications"));
    assertTrue(CookieManager.getInstance().acceptCookie());
    assertTrue(Host.log.toString().contains("--safe-top','0px'"));
    host.step("exec:package");
    assertTrue(Host.log.toString().contains("S01 ClozeNative1 scom.eldetia.app"));
  }

  @Test
  public void deepLinksReachThePage() throws Exception {
    Host host = new Host("Cloze", "uri=https://www.app.example/a/1?x='y'");
    assertTrue(Host.log.toString().contains("[page] js handleOpenURL('https://www.app.example/a/1?x=\"y\"');"));
    host.step("intent:https://www.app.example/b/2");
    assertTrue(Host.log.toString().contains("[step] intent:https://www.app.example/b/2\n[page] js handleOpenURL('https://www.app.example/b/2');"));
  }

  @Test
  public void clozeSyncQuotesItsDeepLinks() throws Exception {
    Host host = new Host("ClozeSync", "uri=https://www.app.example/s/1");
    assertTrue(Host.log.toString().contains("[page] js handleOpenURL(\"https:\\/\\/www.app.example\\/s\\/1\");"));
    host.step("intent:https://www.app.example/s/2");
    assertTrue(Host.log.toString().contains("[page] js handleOpenURL(\"https:\\/\\/www.app.example\\/s\\/2\");"));
  }

  @Test
  public void visibilityFollowsEitherActivity() throws Exception {
    for (String activity : new String[] { "Cloze", "ClozeSync" }) {
      Host host = new Host(activity);
      assertTrue(Cloze.isAppVisible());
      host.step("pause");
      assertFalse(Cloze.isAppVisible());
      host.step("resume");
      assertTrue(Cloze.isAppVisible());
    }
  }

  @Test
  public void keyboardAboveTheGestureBandMovesTheWebViewUp() throws Exception {
    Host host = new Host("Cloze");
    View root = host.controller.get().getWindow().getDecorView();
    View webView = host.controller.get().findViewById(100);
    WindowInsetsCompat insets = new WindowInsetsCompat.Builder()
        .setInsets(WindowInsetsCompat.Type.statusBars(), Insets.of(0, 48, 0, 0))
        .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(0, 48, 0, 30))
        .setInsets(WindowInsetsCompat.Type.ime(), Insets.of(0, 0, 0, 600))
        .setVisible(WindowInsetsCompat.Type.ime(), true).build();
    ViewCompat.dispatchApplyWindowInsets(root, insets);
    host.step("idle");
    assertEquals(600, ((ViewGroup.MarginLayoutParams) webView.getLayoutParams()).bottomMargin);
    assertTrue(Host.log.toString().contains("'--safe-bottom','0px');document.documentElement.style.setProperty('--safe-top','48px')"));

    ViewCompat.dispatchApplyWindowInsets(root, new WindowInsetsCompat.Builder()
        .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(0, 48, 0, 30)).build());
    host.step("idle");
    assertEquals(0, ((ViewGroup.MarginLayoutParams) webView.getLayoutParams()).bottomMargin);
    assertTrue(Host.log.toString().contains("'--safe-bottom','30px')"));
  }
}
