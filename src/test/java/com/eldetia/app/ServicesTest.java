package com.eldetia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.eldetia.app.start.Host;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.Page.class)
public class ServicesTest {
  /** The string that an action answered the page with, at once or by a callback later. */
  private static String result(String id) throws Exception {
    Matcher m = Pattern.compile("S01 " + id + " s(.*)|callbackFromNative\\('" + id + "',true,1,\\[(\".*\")\\],false\\)").matcher(Host.log);
    assertTrue("no result for " + id, m.find());
    return m.group(1) != null ? m.group(1) : new JSONArray("[" + m.group(2) + "]").getString(0);
  }

  @Test
  public void advertisingIdStaysTheSame() throws Exception {
    Host host = new Host("Cloze");
    host.step("exec:getAdvertisingId");
    host.step("exec:getAdvertisingId");
    assertEquals(36, result("ClozeNative1").length());
    assertEquals(result("ClozeNative1"), result("ClozeNative2"));
  }

  @Test
  public void installReferrerBecomesAnAttributionOnce() throws Exception {
    Host host = new Host("Cloze", "referrer=utm_source=news&utm_medium=mail&utm_term=crm");
    host.step("exec:processDeepLink");
    String attribution = "[page] js handleOpenURL(\"https:\\/\\/www.eldetia.com\\/in\\/attribute\\/news\\/campaign\\/mail\\/keywords\\/crm\");";
    assertTrue(Host.log.toString().contains(attribution));
    host.step("exec:processDeepLink");
    assertEquals(Host.log.indexOf(attribution), Host.log.lastIndexOf(attribution));
  }

  @Test
  public void otherReferrersReachNothing() throws Exception {
    Host host = new Host("Cloze", "referrer=gclid=abc");
    host.step("exec:processDeepLink");
    assertFalse(Host.log.toString().contains("handleOpenURL"));
  }

  @Test
  public void passkeyCreatedThenUsed() throws Exception {
    Host host = new Host("Cloze");
    host.step("exec:webauthnCreate:[\"{\\\"challenge\\\":\\\"Y2g\\\",\\\"rp\\\":{\\\"id\\\":\\\"app.example\\\",\\\"name\\\":\\\"A\\\"},"
        + "\\\"user\\\":{\\\"id\\\":\\\"dQ\\\",\\\"name\\\":\\\"u\\\",\\\"displayName\\\":\\\"U\\\"},\\\"pubKeyCredParams\\\":[{\\\"type\\\":\\\"public-key\\\",\\\"alg\\\":-7}]}\"]");
    JSONObject created = new JSONObject(result("ClozeNative1"));
    JSONObject clientData = new JSONObject(new String(Base64.decode(created.getJSONObject("response").getString("clientDataJSON"), Base64.URL_SAFE)));
    assertEquals("Y2g", clientData.getString("challenge"));
    assertEquals("https://app.example", clientData.getString("origin"));

    host.step("exec:webauthnGet:[\"{\\\"challenge\\\":\\\"Z2V0\\\",\\\"rpId\\\":\\\"app.example\\\"}\"]");
    assertEquals(created.getString("id"), new JSONObject(result("ClozeNative2")).getString("id"));
    host.step("exec:webauthnGet:[\"{\\\"challenge\\\":\\\"Z2V0\\\",\\\"rpId\\\":\\\"other.example\\\"}\"]");
    assertTrue(Pattern.compile("F09 ClozeNative3 s|callbackFromNative\\('ClozeNative3',false,9").matcher(Host.log).find());
  }
}
