/*
 * Runs the app's main WebView activity and provides static helpers that call the web server using
 * the WebView's cookies. On creation it may move to the background, locks phones to portrait, and
 * sets text size, hardware acceleration and a white status bar. It then enables cookies and loads
 * the launch URL. Lifecycle hooks keep cookie syncing running only while the activity is in the
 * foreground, and URLs from incoming or launch intents are handed to the page's handleOpenURL
 * function. The network helpers build URLs from a configurable base, send GET or JSON POST
 * requests, and return replies as JSONObjects; each POST first fetches a CSRF token with a GET.
 */
package com.eldetia.app.sync;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebSettings.TextSize;
import android.webkit.WebView;

import com.eldetia.app.Cloze;
import com.eldetia.app.ClozeActivity;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class ClozeSync extends ClozeActivity 
{
  boolean isTablet = false;
  boolean doAccelerate = false;
  
	@Override
	public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState); 
    Bundle extras = getIntent().getExtras();
    // When started with cdvStartInBackground set, the task goes behind other apps right away while
    // the rest of setup and loading continue.
    if (extras != null && extras.getBoolean("cdvStartInBackground", false)) {
        moveTaskToBack(true);
    }
    
    DisplayMetrics metrics = new DisplayMetrics();
    getWindowManager().getDefaultDisplay().getMetrics(metrics);
    double diagonalPixels = Math.sqrt(metrics.widthPixels * metrics.widthPixels + metrics.heightPixels * metrics.heightPixels);
    // Screen diagonal in inches, from pixels over dots per inch. A 1080x1920 phone at 480 dpi
    // gives about 2203 / 480 = 4.6, so it is locked to portrait. A 1600x2560 tablet at 320 dpi
    // gives about 3019 / 320 = 9.4, so it may rotate.
    isTablet = ((diagonalPixels/metrics.densityDpi) >= 6);    
    if (!isTablet) {
      this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }
    // The Cordova view must exist before its WebView settings are changed below.
    if (appView == null) {
      init();
    }
    
    WebView webView = (WebView) appView.getView();
    WebSettings webSettings = webView.getSettings();
    // Pins the WebView text zoom at normal; onConfigurationChanged sets it again after every
    // configuration change.
    webSettings.setTextSize(TextSize.NORMAL);
    
    //--- Enable HW accel except on HTC devices
    doAccelerate = true;
    if (android.os.Build.MANUFACTURER.toLowerCase(Locale.ENGLISH).contains("htc")) {
      doAccelerate = false;
    }
    int flags = getApplicationInfo().flags;
    // Remote WebView debugging is switched on only for debuggable builds.
    if ((flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {                
      WebView.setWebContentsDebuggingEnabled(true);
    }
    if (doAccelerate) {
      getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
    }

    Window window = getWindow();
    // setStatusBarColor only takes effect with translucency cleared and system bar backgrounds
    // enabled. The light status bar flag gives dark icons on the white bar.
    window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
    window.setStatusBarColor(Color.WHITE);    
    int systemUiVisibility = window.getDecorView().getSystemUiVisibility();
    window.getDecorView().setSystemUiVisibility(systemUiVisibility | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);

    
    // The sync manager must exist before onPause and onResume call getInstance on it.
    CookieSyncManager.createInstance(this);
    CookieManager.getInstance().setAcceptCookie(true);
    loadUrl(launchUrl);
	}
	
	@Override
	protected void onPause() {
    super.onPause();    
    Cloze.setAppVisible(false);
    // Writes pending cookies to persistent storage, then stops background syncing until onResume
    // restarts it.
    CookieSyncManager.getInstance().sync();
    CookieSyncManager.getInstance().stopSync();    
	}

	@Override
	protected void onResume() {
    super.onResume();
    Cloze.setAppVisible(true);
    CookieSyncManager.getInstance().startSync();
  }
  
  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);

    WebView webView = (WebView) appView.getView();
    WebSettings webSettings = webView.getSettings();
    webSettings.setTextSize(TextSize.NORMAL);    
  }
  
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
    super.onActivityResult(requestCode, resultCode, intent);  
  }
  
  
  @Override
  public void onNewIntent(Intent intent) {
    String uri = intent.getDataString();
    if (uri != null && !uri.equals("")) {
      // Single quotes become double quotes. JSONObject.quote then backslash-escapes these while
      // wrapping the whole URL in double quotes, which gives a valid JavaScript string argument.
      String url = uri.replace("'", "\"");
      Log.i("ClozeURI", "Handling " + url);      
      appView.sendJavascript("handleOpenURL(" + JSONObject.quote(url) + ");");
    }
    super.onNewIntent(intent);        
  }
  
  @Override
  public Object onMessage(String id, Object data) {
    // Each time a page finishes loading, the data URL of the intent returned by getIntent, if any,
    // is passed to handleOpenURL, so the loaded page receives it.
    if (id != null && id.equals("onPageFinished")) {
      String uri = getIntent().getDataString();
      if (uri != null && !uri.equals("")) {
        String url = uri.replace("'", "\"");
        Log.i("ClozeURI", "Launching with " + url);      
        appView.sendJavascript("handleOpenURL(" + JSONObject.quote(url) + ");");
      }
    }
    return super.onMessage(id, data);
  }   
  
  /**
   * Cloze Java API
   */
   
  public static String serverEncode(String str) 
  {
    try {
        // Form encoding in UTF-8: "a b&c" becomes "a+b%26c". Any failure is logged and gives null.
        return URLEncoder.encode(str, "UTF-8");
    } catch (Exception e) {
        Log.i("Cloze.serverEncode", e.getMessage());
        return null;
    }    
  }
  
  public static String serverUrl(String url, Map<String, String> args)
  {
    // The base address comes from the cloze.server system property, with a fixed default when that
    // is unset.
    String serverUrl = System.getProperty("cloze.server", "https://www.service.example") + url;
    if (args != null) {
      // Starts with '?' unless the path already has a query, then uses '&' between pairs. For
      // example, "/api/x?v=1" with {q: "a b"} gives base + "/api/x?v=1&q=a+b". A null value adds
      // the bare key, and pairs follow the map's iteration order.
      boolean first = (serverUrl.indexOf('?') < 0);
      for (String arg : args.keySet()) {
        String argVal = args.get(arg);
        
        serverUrl += (first) ? "?" : "&";
        first = false;
      
        serverUrl += serverEncode(arg);
        if (argVal != null) {
          serverUrl += "=";
          serverUrl += serverEncode(argVal);
        }
      }
    }    
    return serverUrl;
  }
  
  public static JSONObject serverGet(String url) throws Exception {
	  return serverGet(url, null);
  }
  
  public static JSONObject serverPost(String url, JSONObject data) throws Exception {
	  return serverPost(url, null, data);
  }
  
  static JSONObject parseResponse(HttpURLConnection connection) throws Exception {
	  BufferedReader reader = null;

      try { 
          reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
          StringBuilder buf = new StringBuilder();
          String line = null;
          while ((line = reader.readLine()) != null) {
              // Each line is re-terminated with a newline, which JSON parsing treats as
              // whitespace.
              buf.append(line).append("\n");
          }
          String data = buf.toString();
          
          // A reply that does not start with "{" is wrapped, so a body of true or [1,2] is read
          // back under the key result.
          if (!data.startsWith("{")) {
        	  data =  "{\"result\":" + data + "}";
          }
          
          return new JSONObject(data);
      }
      finally {
          if (reader != null) {
              try {
                  reader.close();
              } catch (IOException e) {
                  e.printStackTrace();
              }
          }
      }
  }
  
  public static JSONObject serverGet(String url, Map<String, String> args) throws Exception
  {		  
	  url = serverUrl(url, args); 
      // Uses the cookies the WebView holds for this URL, so the request carries the page's session
      // cookies.
      String cookie = CookieManager.getInstance().getCookie(url);
      URL clozeUrl = new URL(url);
      HttpURLConnection connection = (HttpURLConnection) clozeUrl.openConnection();
      connection.setRequestMethod("GET");      
      connection.setRequestProperty("Cookie", cookie);
      // Twenty-second read timeout. Any status other than 200 raises an exception that carries the
      // code.
      connection.setReadTimeout(20000);
      connection.connect();
      int responseCode = connection.getResponseCode();
      if (responseCode != 200) {
          throw new Exception("Unexpected response: " + responseCode);
      }

      return parseResponse(connection);      
  }
  
  public static String serverCSRF() throws Exception {
    // Both fields are read before ok is tested, so a reply without csrf fails with a JSONException
    // rather than the "Not logged in" message.
    JSONObject login = serverGet("/api/loggedin?status&v3&no2step");
    boolean ok = login.getBoolean("ok");
    String CSRF = login.getString("csrf");
    
    if (!ok) {
      throw(new Exception("Not logged in"));
    }
    
    return CSRF;
  }  
  
  public static JSONObject serverPost(String url, Map<String, String> args, JSONObject data) throws Exception 
  {
    url = serverUrl(url, args);
    
    // Add the CSRF token to the post data.
    data.put("_csrf", serverCSRF());    

    String cookie = CookieManager.getInstance().getCookie(url);
    URL clozeUrl = new URL(url);        
    HttpURLConnection connection = (HttpURLConnection) clozeUrl.openConnection();
    connection.setRequestMethod("POST");      
    connection.setRequestProperty("Cookie", cookie);
    connection.setReadTimeout(20000);
    
    byte[] post = data.toString().getBytes();
    connection.setDoOutput(true);
    // Redirects are not followed, so a 3xx reply reaches the status check below and throws.
    connection.setInstanceFollowRedirects(false);
    connection.setRequestMethod("POST");
    connection.setRequestProperty("Content-Type", "application/json"); 
    connection.setRequestProperty("charset", "utf-8");
    // Content-Length is the byte count of the serialized body, which is exactly what is written
    // below.
    connection.setRequestProperty("Content-Length", Integer.toString(post.length));
    connection.setUseCaches(false);	    

    DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
    wr.write(post);
    wr.flush();
    wr.close();
    
    int responseCode = connection.getResponseCode();
    if (responseCode != 200) {
          throw new Exception("Unexpected response: " + responseCode);
    }

    return parseResponse(connection);
  }
}
