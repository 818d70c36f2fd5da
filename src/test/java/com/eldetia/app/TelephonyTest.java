/*
 * Exercises the app's background phone sync and contact sync in Robolectric, driving a Host
 * through steps such as exec:, ring:, offhook, idle, grant and deny and reading what the stub
 * server kept, the default SharedPreferences and Host.log. Each telephony test grants a chosen set
 * of read permissions, seeds two calls and one text, starts listening, and checks which calls and
 * texts reach the server and when. An @After hook stops listening so that no state carries into
 * the next test.
 */
package com.eldetia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.Telephony;

import com.eldetia.app.start.Host;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.Page.class)
public class TelephonyTest {
  private final Application app = RuntimeEnvironment.getApplication();
  /**
   * The arguments are source id src1 and line id +15550100; the doPrompt test sets the third to
   * true.
   */
  private static final String LISTEN = "exec:telephonyListen:[\"src1\",\"+15550100\",false,3]";

  /**
   * The listener is stopped through a static call, so its state lives outside any one Host and has
   * to be ended after each test.
   */
  @After
  public void stopListening() {
    ClozeBackgroundSync.stopListening();
  }

  /**
   * Always grants phone state, phone numbers and SMS/MMS receive, but never call log or SMS read
   * unless the caller passes them. It then seeds calls at dates 1000 and 2000 and one inbound text
   * "hello" at 1500.
   */
  private Host phone(String... permissions) throws Exception {
    Host host = new Host("Cloze", "login=yes");
    shadowOf(app).grantPermissions(Cloze.perm("READ", "PHONE_STATE"), Cloze.perm("READ", "PHONE_NUMBERS"), Cloze.perm("RECEIVE", "SMS"), Cloze.perm("RECEIVE", "MMS"));
    shadowOf(app).grantPermissions(permissions);
    put(CallLog.Calls.CONTENT_URI, "number", "+15550101", "date", 1000, "type", 1, "duration", 60);
    put(CallLog.Calls.CONTENT_URI, "number", "+15550102", "date", 2000, "type", 2, "duration", 5);
    put(Telephony.Sms.CONTENT_URI, "address", "+15550103", "date", 1500, "type", 1, "body", "hello");
    return host;
  }

  private void put(Uri uri, Object... pairs) {
    ContentValues values = new ContentValues();
    // Pairs alternate column name and value, and each value is stored as its toString.
    for (int i = 0; i < pairs.length; i += 2) values.put((String) pairs[i], pairs[i + 1].toString());
    app.getContentResolver().insert(uri, values);
  }

  /** Waits for the server to have received count posts. */
  private static JSONArray received(Host host, int count) throws Exception {
    // Polls every 50 ms, at most 100 times (about 5 seconds). When the count is already reached it
    // returns at once, so a call with an unchanged count checks that no further post has arrived
    // so far, without waiting.
    for (int i = 0; i < 100 && host.server.kept().length() < count; i++) Thread.sleep(50);
    assertEquals(count, host.server.kept().length());
    return host.server.kept();
  }

  @Test
  public void backgroundSyncSendsCallsAndTextsOnce() throws Exception {
    Host host = phone(Cloze.perm("READ", "CALL_LOG"), Cloze.perm("READ", "SMS"));
    host.step(LISTEN);
    JSONObject sent = received(host, 1).getJSONObject(0);
    assertEquals("src1", sent.getString("sourceId"));
    assertEquals("+15550100", sent.getString("lineId"));
    assertEquals(2, sent.getJSONArray("calls").length());
    assertEquals("hello", sent.getJSONArray("texts").getJSONObject(0).getString("body"));

    // A ringing call writes its number and inbound direction to the cdr.* preferences and tells
    // the page through app.callStateChange.
    host.step("ring:+15550199");
    SharedPreferences cdr = PreferenceManager.getDefaultSharedPreferences(app);
    assertTrue(cdr.getBoolean("cdr.active", false));
    assertEquals("+15550199", cdr.getString("cdr.number", null));
    assertEquals("inbound", cdr.getString("cdr.direction", null));
    assertTrue(Host.log.toString().contains("[page] js app.callStateChange(\"+15550199\", \"inbound\");"));
    // The ended call is put in the call log before idle, with date 3000, after every seeded entry,
    // so the sync at call end finds it.
    put(CallLog.Calls.CONTENT_URI, "number", "+15550199", "date", 3000, "type", 1, "duration", 9);
    host.step("idle");
    assertFalse(cdr.getBoolean("cdr.active", true));
    assertTrue(Host.log.toString().contains("[page] js app.callStateChange();"));
    // only the new call is sent after the call ends
    assertEquals("+15550199", received(host, 2).getJSONObject(1).getJSONArray("calls").getJSONObject(0).getString("number"));
    // Listening again with nothing new sends no post; the count stays 2.
    host.step(LISTEN);
    assertEquals(2, received(host, 2).length());
    host.step("exec:telephonyStatus");
    assertTrue(Host.log.toString().contains("\"calls\":3,\"texts\":1"));

    // After reset, listening resends everything, so the third post holds all three calls.
    host.step("exec:telephonyReset");
    host.step(LISTEN);
    assertEquals(3, received(host, 3).getJSONObject(2).getJSONArray("calls").length());

    // Once stopped, offhook and idle leave cdr.update untouched and post nothing.
    host.step("exec:telephonyStop");
    long update = cdr.getLong("cdr.update", 0);
    host.step("offhook");
    host.step("idle");
    assertEquals(update, cdr.getLong("cdr.update", 0));
    assertEquals(3, received(host, 3).length());
  }

  @Test
  public void aMissingPermissionSkipsItsPart() throws Exception {
    // Call log read isn't granted and the request is denied, so calls come back empty while the
    // text is still sent.
    Host host = phone(Cloze.perm("READ", "SMS"));
    host.step(LISTEN);
    host.step("deny");
    JSONObject sent = received(host, 1).getJSONObject(0);
    assertEquals(0, sent.getJSONArray("calls").length());
    assertEquals(1, sent.getJSONArray("texts").length());
  }

  @Test
  public void doPromptReportsACallThatJustEnded() throws Exception {
    Host host = phone();
    host.step(LISTEN);
    host.step("deny");
    host.step("ring:+15550122");
    host.step("offhook");
    host.step("idle");
    // The same listen with the third argument true makes this step report the call that just
    // ended.
    host.step("exec:telephonyListen:[\"src1\",\"+15550100\",true,3]");
    // Only the log from the last step counts, so the callStateChange written during the ring
    // doesn't satisfy the check.
    String prompted = Host.log.substring(Host.log.lastIndexOf("[step]"));
    assertTrue(prompted, prompted.contains("[page] js app.callStateChange(\"+15550122\", \"inbound\");"));
  }

  @Test
  public void contactsArriveInBatchesOfFifty() throws Exception {
    Host host = new Host("Cloze");
    for (int i = 1; i <= 51; i++) {
      put(ContactsContract.Data.CONTENT_URI, ContactsContract.Data.LOOKUP_KEY, "key" + i, "vcard", "BEGIN:VCARD\nFN:Person " + i + "\nEND:VCARD\n");
    }
    // Counts open descriptors before the sync; leaving all 51 vCard files open would exceed the
    // margin of 25.
    int openFiles = new File("/proc/self/fd").list().length;
    host.step("exec:syncContacts:[\"contacts\"]");
    host.step("grant");
    // each vCard's file is closed once read
    assertTrue(new File("/proc/self/fd").list().length < openFiles + 25);
    String log = Host.log.toString();
    assertTrue(log.contains("cordova.callbackFromNative('ClozeNative1',true,1,[51],false);"));
    // Plus 19 skips the prefix "[page] js contacts(", and the first ", false)" ends the first
    // batch, whose flag false means more follow.
    String first = log.substring(log.indexOf("[page] js contacts(") + 19, log.indexOf(", false)"));
    assertEquals(50, new JSONArray(first).length());
    // The 51st contact comes alone in a second batch, flagged true as the last.
    assertTrue(log.contains("[page] js contacts([{\"id\":\"key51\",\"vcardData\":\"BEGIN:VCARD\\nFN:Person 51\\nEND:VCARD\\n\"}], true)"));
  }
}
