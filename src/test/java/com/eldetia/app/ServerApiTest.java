package com.eldetia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.webkit.CookieManager;

import com.eldetia.app.stubs.StubServer;
import com.eldetia.app.sync.ClozeSync;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ServerApiTest {
  private StubServer server;

  @Before
  public void start() throws Exception {
    server = new StubServer();
    System.setProperty("cloze.server", server.url());
  }

  @After
  public void stop() throws Exception {
    server.stop();
  }

  private static void assertFails(String message, Callable call) {
    try {
      call.run();
      fail("no exception");
    } catch (Exception e) {
      assertEquals(message, e.getMessage());
    }
  }

  private interface Callable {
    void run() throws Exception;
  }

  @Test
  public void urlsCarryTheirParameters() {
    Map<String, String> params = new LinkedHashMap<>();
    params.put("q", "a b&c");
    params.put("flag", null);
    assertEquals(server.url() + "/api/find?v=1&q=a+b%26c&flag", Cloze.serverUrl("/api/find?v=1", params));
    assertEquals(server.url() + "/api/find?q=a+b%26c&flag", ClozeSync.serverUrl("/api/find", params));
  }

  @Test
  public void postsCarryTheSessionsCsrfToken() throws Exception {
    assertFails("Not logged in", Cloze::serverCSRF);
    assertFails("Not logged in", () -> ClozeSync.serverPost("/api/cdr", new JSONObject()));
    server.logIn();
    JSONObject reply = Cloze.serverPost("/api/cdr", new JSONObject().put("calls", 1));
    // the server answers with an array, which comes back wrapped
    assertEquals(1, reply.getJSONArray("result").getJSONObject(0).getInt("calls"));
    ClozeSync.serverPost("/api/cdr", new JSONObject().put("texts", 2));
    assertEquals(2, server.kept().length());
    assertTrue(Cloze.serverGet("/api/loggedin?status&v3&no2step").getBoolean("ok"));
  }

  @Test
  public void otherRepliesThanOkThrow() {
    assertFails("Unexpected response: 404", () -> Cloze.serverGet("/api/none"));
    assertFails("Unexpected response: 404", () -> ClozeSync.serverGet("/api/none"));
  }

  @Test
  public void sessionCookiesAreSharedWithTheSyncDomain() throws Exception {
    server.logIn();
    Cloze.serverCSRF();
    String shared = CookieManager.getInstance().getCookie("https://appsync.example");
    assertTrue(shared, shared.contains("clzs2="));
    assertEquals(shared, CookieManager.getInstance().getCookie(server.url()));
    // a session that only the sync domain holds still reaches posts
    CookieManager.getInstance().removeAllCookies(null);
    CookieManager.getInstance().setCookie("https://appsync.example", shared);
    Cloze.serverPost("/api/cdr", new JSONObject().put("calls", 1));
    assertEquals(1, server.kept().length());
  }
}
