package com.eldetia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.webkit.CookieManager;

import com.eldetia.app.start.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.Page.class)
public class BridgeTest {
  private static void assertLogged(String text) {
    assertTrue("not in the log: " + text, Host.log.toString().contains(text));
  }

  @Test
  public void actionsAnswerWithTheirReturnTypes() throws Exception {
    Host host = new Host("Cloze", "line=+15550100");
    host.step("exec:accelerated");
    assertLogged("S01 ClozeNative1 ");
    host.step("exec:isInstalled:[\"com.eldetia.app\"]");
    assertLogged("S01 ClozeNative2 t");
    host.step("exec:isInstalled:[\"com.example.none\"]");
    assertLogged("S01 ClozeNative3 f");
    host.step("exec:logAppEvent:[\"opened\"]");
    assertLogged("S01 ClozeNative4 t");
    host.step("exec:telephonyStatus");
    assertLogged("S01 ClozeNative5 N");
    host.step("exec:phoneReady");
    assertLogged("S01 ClozeNative6 t");
  }

  @Test
  public void unknownActionsAndBadArgumentsAnswerErrors() throws Exception {
    Host host = new Host("Cloze");
    host.step("exec:nothing");
    assertLogged("F09 ClozeNative1 scom.eldetia.app.ClozeNative.c_nothing");
    host.step("exec:copyToClipboard");
    assertLogged("F09 ClozeNative2 N");
  }

  @Test
  public void clearCookiesAndClipboard() throws Exception {
    Host host = new Host("Cloze");
    CookieManager.getInstance().setCookie("https://www.app.example", "clzs2=abc");
    host.step("exec:clearCookies");
    assertLogged("S01 ClozeNative1 t");
    assertEquals(null, CookieManager.getInstance().getCookie("https://www.app.example"));
    host.step("exec:copyToClipboard:[\"copied\"]");
    ClipboardManager clipboard = RuntimeEnvironment.getApplication().getSystemService(ClipboardManager.class);
    assertEquals("copied", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
  }

  @Test
  public void openOrInstallFallsBackToTheStoreListing() throws Exception {
    Host host = new Host("Cloze");
    host.step("exec:openOrInstall:[\"com.example.other\",\"other://open\"]");
    assertLogged("[device] starts android.intent.action.VIEW other://open\n");
    ResolveInfo browser = new ResolveInfo();
    browser.activityInfo = new ActivityInfo();
    browser.activityInfo.packageName = "com.example.browser";
    browser.activityInfo.name = "Browser";
    Uri listing = Uri.parse("https://play.google.com/store/apps/details?id=com.example.other");
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, listing), browser);
    shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
    host.step("exec:openOrInstall:[\"com.example.other\",\"other://open\"]");
    assertLogged("[device] starts android.intent.action.VIEW https://play.google.com/store/apps/details?id=com.example.other\n");
  }

  @Test
  public void dialAsksForItsPermissionThenRunsOrIsDenied() throws Exception {
    Host host = new Host("Cloze");
    host.step("exec:dial:[\"5551234\"]");
    assertLogged("[device] permission prompt [android.permission.CALL_PHONE]");
    host.step("exec:dial:[\"5551234\"]");
    host.step("deny");
    assertLogged("cordova.callbackFromNative('ClozeNative1',false,3,[\"Illegal access\"],false);");
    // the denial starts the prompt that was queued behind it
    host.step("grant");
    assertLogged("cordova.callbackFromNative('ClozeNative2',true,1,[true],false);");
    assertLogged("[device] starts android.intent.action.CALL tel:5551234");
  }

  @Test
  public void promptsAreQueuedAndOptionalOnesAskedOnce() throws Exception {
    Host host = new Host("Cloze", "line=+15550100");
    host.step("exec:phoneNumber");
    host.step("exec:dial:[\"5551234\"]");
    assertEquals(1, Host.log.toString().split("permission prompt").length - 1);
    host.step("grant");
    // dial's prompt was queued first; the phoneNumber's optional permissions come after it
    assertLogged("permission prompt [android.permission.CALL_PHONE]");
    host.step("grant");
    assertLogged("cordova.callbackFromNative('ClozeNative2',true,1,[true],false);");
    assertLogged("permission prompt [" + Cloze.perm("READ", "CALL_LOG"));
    host.step("deny");
    assertLogged("cordova.callbackFromNative('ClozeNative1',true,1,[\"+15550100\"],false);");
    host.step("exec:phoneNumber");
    assertLogged("S01 ClozeNative3 s+15550100");
    assertEquals(3, Host.log.toString().split("permission prompt").length - 1);
  }

  @Test
  public void anOptionalPromptFollowsItsRequiredOneAlone() throws Exception {
    Host host = new Host("Cloze", "line=+15550100");
    host.step("exec:phoneNumber");
    host.step("grant");
    assertLogged("permission prompt [" + Cloze.perm("READ", "CALL_LOG"));
    assertTrue("answered before the optional prompt", !Host.log.toString().contains("callbackFromNative('ClozeNative1'"));
    host.step("grant");
    assertLogged("cordova.callbackFromNative('ClozeNative1',true,1,[\"+15550100\"],false);");
    assertEquals(2, Host.log.toString().split("permission prompt").length - 1);
  }
}
