/*
 * Stand-in for the app's server, which can't be had here: a small HTTP/1.1 server on this machine
 * (one request a connection; the JDK's own server would send Set-cookie, which the JVM's
 * HttpURLConnection does not find as Set-Cookie, as Android's does), serving what the app calls. POST /api/login issues a session in the clzs2 cookie;
 * /api/loggedin answers ok and the session's CSRF token; POST /api/cdr checks the _csrf of the
 * session, keeps what it received and answers with all that it kept. It prints what it receives.
 */
package com.eldetia.app.stubs;

import android.webkit.CookieManager;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class StubServer {
  private final ServerSocket server;
  private final Map<String, String> sessions = new ConcurrentHashMap<>();
  private final JSONArray kept = new JSONArray();

  public StubServer() throws IOException {
    server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
    Thread accept = new Thread(() -> {
      while (!server.isClosed()) {
        try (Socket socket = server.accept()) {
          handle(socket);
        } catch (IOException e) {
          // closed, or the client went away
        }
      }
    });
    accept.setDaemon(true);
    accept.start();
  }

  public String url() {
    return "http://127.0.0.1:" + server.getLocalPort();
  }

  public void stop() throws IOException {
    server.close();
  }

  public synchronized JSONArray kept() {
    return kept;
  }

  /** Logs in as the page does: the session cookie that the server sets goes into the WebView's cookies. */
  public void logIn() throws IOException {
    HttpURLConnection con = (HttpURLConnection) new URL(url() + "/api/login").openConnection();
    con.setRequestMethod("POST");
    con.getResponseCode();
    CookieManager.getInstance().setCookie(url(), con.getHeaderField("Set-Cookie"));
  }

  private String session(String cookies) {
    if (cookies == null) return null;
    for (String cookie : cookies.split(";\\s*")) {
      if (cookie.startsWith("clzs2=") && sessions.containsKey(cookie.substring(6))) return cookie.substring(6);
    }
    return null;
  }

  private static String line(InputStream in) throws IOException {
    StringBuilder line = new StringBuilder();
    for (int c; (c = in.read()) != -1 && c != '\n'; ) {
      if (c != '\r') line.append((char) c);
    }
    return line.toString();
  }

  private void handle(Socket socket) throws IOException {
    InputStream in = socket.getInputStream();
    String[] request = line(in).split(" ");
    String method = request[0];
    String path = request[1].replaceAll("\\?.*", "");
    String cookies = null;
    int length = 0;
    for (String header; !(header = line(in)).isEmpty(); ) {
      String name = header.substring(0, header.indexOf(':')).trim().toLowerCase();
      String value = header.substring(header.indexOf(':') + 1).trim();
      if (name.equals("cookie")) cookies = value;
      if (name.equals("content-length")) length = Integer.parseInt(value);
    }
    String body = new String(in.readNBytes(length), StandardCharsets.UTF_8);
    System.out.println("[server] " + method + " " + request[1] + (body.isEmpty() ? "" : " " + body));
    String session = session(cookies);
    String setCookie = null;
    int code = 200;
    String reply;
    try {
      if (path.equals("/api/login") && method.equals("POST")) {
        session = UUID.randomUUID().toString();
        sessions.put(session, UUID.randomUUID().toString());
        setCookie = "clzs2=" + session + "; Path=/";
        reply = "{\"ok\":true}";
      } else if (path.equals("/api/loggedin")) {
        if (session != null) setCookie = "clzs2=" + session + "; Path=/";
        reply = new JSONObject().put("ok", session != null).put("csrf", session != null ? sessions.get(session) : "").toString();
      } else if (path.equals("/api/cdr") && method.equals("POST")) {
        JSONObject data = new JSONObject(body);
        if (session == null || !sessions.get(session).equals(data.remove("_csrf"))) {
          code = 403;
          reply = "{\"error\":\"forbidden\"}";
        } else {
          synchronized (this) {
            kept.put(data);
            reply = kept.toString();
          }
        }
      } else {
        code = 404;
        reply = "{\"error\":\"not found\"}";
      }
    } catch (Exception e) {
      code = 400;
      reply = JSONObject.quote(String.valueOf(e.getMessage()));
    }
    byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
    String head = "HTTP/1.1 " + code + " " + (code == 200 ? "OK" : "Error") + "\r\nContent-Type: application/json\r\n"
        + (setCookie != null ? "Set-Cookie: " + setCookie + "\r\n" : "") + "Content-Length: " + bytes.length + "\r\nConnection: close\r\n\r\n";
    socket.getOutputStream().write(head.getBytes(StandardCharsets.UTF_8));
    socket.getOutputStream().write(bytes);
    socket.getOutputStream().flush();
  }
}
