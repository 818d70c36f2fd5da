/*
 * Hosts the Cordova web app: it locks small screens to portrait, draws a white status bar with
 * dark icons, creates a notification channel, syncs WebView cookies and passes URIs the app is
 * opened with to the page's handleOpenURL function. Static helpers build server URLs, send JSON
 * GET and POST requests with HttpURLConnection and parse the replies into a JSONObject. These
 * requests share the WebView's CookieManager store, so the session cookie the page holds is sent
 * with native calls, and Set-Cookie replies are written back into it. Each post first fetches a
 * CSRF token with a GET, so a post makes two requests.
 */
package com.eldetia.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class Cloze extends ClozeActivity {
  boolean isTablet=false;
  boolean doAccelerate=false;
  /**
   * Static so other code can ask whether the activity is in the foreground without holding a
   * reference to it; onResume sets it true and onPause sets it false.
   */
  private static boolean isVisible;

  public static boolean isAppVisible() {
    return isVisible;
  }
  public static void setAppVisible(boolean b) {
    isVisible = b;
  }

  /**
   * Called when the activity is first created.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // enable Cordova apps to be started in the background
    Bundle extras = getIntent().getExtras();
    // The extra is read only at creation; moveTaskToBack(true) sends the whole task behind other
    // apps while setup below still runs.
    if (extras != null && extras.getBoolean("cdvStartInBackground", false))
    {
      moveTaskToBack(true);
    }

    DisplayMetrics dm = new DisplayMetrics();
    getWindowManager().getDefaultDisplay().getMetrics(dm);
    // Screen diagonal in inches from pixel size and dpi; e.g. 1080x1920 at 480 dpi gives
    // sqrt(1166400+3686400) ≈ 2203 px, / 480 ≈ 4.6 inches, so the device counts as a phone and is
    // locked to portrait.
    double screenInches = Math.sqrt(dm.widthPixels*dm.widthPixels + dm.heightPixels*dm.heightPixels) / dm.densityDpi;
    isTablet = (screenInches >= 6.0);

    if(!isTablet) setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

    // init() creates appView when the superclass has not, and it must run before the WebView
    // settings below are read.
    if (appView == null) {
      init();
    }
    ((WebView)appView.getView()).getSettings().setTextSize(WebSettings.TextSize.NORMAL);
    doAccelerate = true;
    // Only HTC devices skip the hardware acceleration window flag.
    if (Build.MANUFACTURER.toLowerCase(Locale.ENGLISH).contains("htc")) doAccelerate = false;

    int flags = getApplicationInfo().flags;
    if ((flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
      WebView.setWebContentsDebuggingEnabled(true);
    }

    if (doAccelerate)
      getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);

    Window window = getWindow();

    // The translucent flag must be cleared and bar backgrounds enabled for setStatusBarColor to
    // take effect.
    window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
    window.setStatusBarColor(Color.WHITE);

    int i = window.getDecorView().getSystemUiVisibility();
    // OR keeps the existing visibility flags and adds dark status bar icons to suit the white bar.
    window.getDecorView().setSystemUiVisibility(i | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);

    // Channels exist only from API 26; creating a channel whose id already exists updates it, so
    // repeating this on each launch is harmless.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      String id = "notifications";
      NotificationChannel notificationChannel = new NotificationChannel(id, "Cloze Notifications", NotificationManager.IMPORTANCE_DEFAULT);
      notificationChannel.setDescription("Used for Cloze notifications");

      NotificationManager notificationManager = getSystemService(NotificationManager.class);
      if (notificationManager != null) notificationManager.createNotificationChannel(notificationChannel);
    }

    // The sync manager must be created before onPause and onResume call getInstance on it.
    CookieSyncManager.createInstance(this);
    CookieManager.getInstance().setAcceptCookie(true);
    loadUrl(launchUrl);
  }

  @Override
  protected void onPause() {
    super.onPause();
    isVisible = false;
    // Writes cookies to storage when the activity leaves the foreground; syncing restarts in
    // onResume.
    CookieSyncManager.getInstance().sync();
    CookieSyncManager.getInstance().stopSync();
  }

  @Override
  protected void onResume() {
    super.onResume();
    isVisible = true;
    CookieSyncManager.getInstance().startSync();
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    // Reapplies normal text size after a configuration change that does not recreate the activity.
    super.onConfigurationChanged(newConfig);
    ((WebView)appView.getView()).getSettings().setTextSize(WebSettings.TextSize.NORMAL);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
    super.onActivityResult(requestCode, resultCode, intent);
  }

  @Override
  public void onNewIntent(Intent intent) {
    String urlCode = intent.getDataString();
    // Single quotes become double quotes so they do not close the single-quoted string literal
    // given to handleOpenURL.
    if (urlCode != null && !urlCode.equals("")) {
      urlCode = urlCode.replace("'", "\"");
      Log.i("ClozeURI", "Handling " + urlCode);
      appView.sendJavascript("handleOpenURL('" + urlCode + "');");
    }
    super.onNewIntent(intent);
  }

  @Override
  public Object onMessage(String id, Object data) {
    // Replays the launch intent's URI once the page has loaded and handleOpenURL can be called;
    // URIs arriving later come through onNewIntent.
    if (id!=null && id.equals("onPageFinished")) {
      Intent intent = getIntent();
      String urlCode = intent.getDataString();
      if (urlCode != null && !urlCode.equals("")) {
        urlCode = urlCode.replace("'", "\"");
        Log.i("ClozeURI", "Launching with " + urlCode);
        appView.sendJavascript("handleOpenURL('" + urlCode + "');");
      }
    }
    return super.onMessage(id, data);
  }

  /**
   * Form-encodes one query component, e.g. "a b&c" becomes "a+b%26c"; logs and returns null if
   * encoding throws.
   */
  public static String serverEncode(String urlCode) {
    try {
      urlCode = URLEncoder.encode(urlCode, "UTF-8");
    } catch (Exception ex) {
      Log.i("Cloze.serverEncode", ex.getMessage());
      return null;
    }
    return urlCode;
  }

  public static String serverUrl(String path, Map<String, String> params) {
    // The base can be overridden with the cloze.server system property.
    String url= System.getProperty("cloze.server", "https://www.app.example") + path;
    if (params!=null) {
      // If the path already has a query, the first added pair uses '&', e.g. "/api/x?y" with {k:
      // "v"} gives ".../api/x?y&k=v"; a null value adds the bare name with no '='. Pairs follow
      // the map's key order.
      boolean firstParam = !(url.indexOf('?')>=0);
      for(String name : params.keySet()) {
        String value = params.get(name);
        url += (firstParam? "?" : "&") + serverEncode(name);
        if (value!=null) url += "=" + serverEncode(value);
        firstParam = false;
      }
    }
    return url;
  }

  public static JSONObject serverGet(String path) throws Exception {
    return serverGet(path,null);
  }

  public static JSONObject serverPost(String path, JSONObject data) throws Exception {
    return serverPost(path,null,data);
  }

  static JSONObject parseResponse(HttpURLConnection con) throws Exception {
    try {
      // Cookie failures are printed and skipped so the body is still read.
      List<String> cookies = con.getHeaderFields().get("Set-Cookie");
      CookieManager cs = CookieManager.getInstance();
      if(cookies != null) {
        for(String cookie : cookies) {
          // Each cookie is stored under the sync host with its domain text rewritten to match, so
          // serverGet and serverPost can fall back to it; flush writes the store at once.
          cs.setCookie("https://appsync.example",cookie.replaceAll("app\\.example","appsync.example"));
        }
      }
      cs.flush();
    } catch(Exception e) { e.printStackTrace(); }
    BufferedReader br = null;
    try {
      br = new BufferedReader(new InputStreamReader((con.getInputStream())));
      StringBuilder sb = new StringBuilder();
      String output;
      while ((output = br.readLine()) != null) {
        sb.append(output); sb.append("\n");
      }
      String result = sb.toString();
      // A body that is not a JSON object is wrapped, e.g. "[1,2]\n" becomes {"result":[1,2]\n}, so
      // callers get a JSONObject; text that is not valid JSON throws JSONException.
      if (!result.startsWith("{")) result = "{\"result\":" + result + "}";
      return new JSONObject(result);
    } finally {
      if (br != null) {
        try {
          br.close();
        } catch (IOException e) { e.printStackTrace(); }
      }
    }
  }

  public static JSONObject serverGet(String path, Map<String, String> params) throws Exception {
    String url = serverUrl(path,params);

    CookieManager cs = CookieManager.getInstance();
    String cookies = cs.getCookie(url);
    // Falls back to the cookies stored under the sync host when the URL's own cookies lack clzs2.
    if (cookies==null || cookies.indexOf("clzs2=")<0) cookies = cs.getCookie("https://appsync.example");
    HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
    con.setRequestMethod("GET");
    con.setRequestProperty("Cookie", cookies);
    // 20-second read timeout; no connect timeout is set.
    con.setReadTimeout(20000);
    con.connect();
    int code = con.getResponseCode();
    // Any status other than 200 throws before the body is read.
    if (code!=200) {
      throw new Exception("Unexpected response: "+code);
    }
    return parseResponse(con);
  }

  public static String serverCSRF() throws Exception {
    // getString runs before the ok check, so a reply without csrf throws JSONException rather than
    // "Not logged in".
    JSONObject result = serverGet("/api/loggedin?status&v3&no2step");
    boolean ok = result.getBoolean("ok");
    String csrf = result.getString("csrf");
    if (!ok) throw new Exception("Not logged in");
    return csrf;
  }

  public static JSONObject serverPost(String path, Map<String, String> params, JSONObject data) throws Exception {
    String url = serverUrl(path,params);

    // The token is put into the caller's JSONObject, changing it, and getting it costs one extra
    // GET before the post.
    data.put("_csrf",serverCSRF());
    CookieManager cs = CookieManager.getInstance();
    String cookies = cs.getCookie(url);
    if (cookies==null || cookies.indexOf("clzs2=")<0) cookies = cs.getCookie("https://appsync.example");
    HttpURLConnection con = (HttpURLConnection)new URL(url).openConnection();
    con.setRequestMethod("POST");
    con.setRequestProperty("Cookie",cookies);
    con.setReadTimeout(20000);
    byte[] postData=(data.toString()).getBytes();
    con.setDoOutput(true);
    // Redirects are not followed, so a 3xx reply fails the 200 check below.
    con.setInstanceFollowRedirects(false);
    con.setRequestMethod("POST");
    con.setRequestProperty("Content-Type", "application/json");
    con.setRequestProperty("charset", "utf-8");
    // Length is the encoded byte count, which can exceed the character count.
    con.setRequestProperty("Content-Length", Integer.toString(postData.length));
    con.setUseCaches(false);
    DataOutputStream wr = new DataOutputStream(con.getOutputStream());
    wr.write(postData);
    wr.flush();
    wr.close();
    int code = con.getResponseCode();
    if (code!=200) throw new Exception("Unexpected response: " + code);
    return parseResponse(con);
  }

  /**
   * Builds a platform permission name, e.g. perm("READ", "CONTACTS") gives
   * "android.permission.READ_CONTACTS".
   */
  public static String perm(String verb, String noun) {
    return "android.permission." + verb + "_" + noun;
  }
}
