package com.eldetia.app.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.Telephony;
import android.telephony.TelephonyManager;
import android.webkit.JsPromptResult;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.eldetia.app.Cloze;
import com.eldetia.app.stubs.DeviceData;
import com.eldetia.app.stubs.Passkeys;
import com.eldetia.app.stubs.PlayStore;
import com.eldetia.app.stubs.StubServer;
import com.eldetia.app.sync.ClozeSync;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.cordova.ExposedJsApi;
import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The page's and the device's part around the app under Robolectric, with the stand-in server and
 * device data in stubs/: starts an activity, then takes steps as the page and the device would. It
 * prints every URL and piece of JavaScript that the app sends to the page, and what the page's
 * cordova.exec receives back. The app's own classes do the rest. Tests need @Config(shadows = Host.Page.class).
 */
public class Host {
  static volatile long lastOutput;

  /** The page as the WebView shows it: what the app sends it is printed. */
  @Implements(WebView.class)
  public static class Page extends ShadowWebView {
    @Override
    @Implementation
    protected void loadUrl(String url) {
      print(url.startsWith("javascript:") ? "[page] js " + url.substring(11) : "[page] load " + url);
      super.loadUrl(url);
    }

    @Override
    @Implementation
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
      print("[page] js " + script);
      super.evaluateJavascript(script, callback);
    }
  }

  /** Every line printed since the last start, for tests. */
  public static final StringBuffer log = new StringBuffer();
  public final StubServer server;
  public final ActivityController<? extends Activity> controller;
  private ExposedJsApi bridge;
  private int bridgeSecret;
  private int callbackId;
  private ShadowActivity.PermissionsRequest answered;
  private ShadowActivity.PermissionsRequest prompted;

  static void print(String line) {
    log.append(line).append('\n');
    lastOutput = System.nanoTime();
    System.out.println(line);
  }

  /** Starts the app: the activity (Cloze or ClozeSync), then options name=value, taken off args. */
  public Host(List<String> args) throws Exception {
    log.setLength(0);
    Application app = RuntimeEnvironment.getApplication();
    server = new StubServer();
    System.setProperty("cloze.server", server.url());
    DeviceData.install();
    Passkeys.install(app);

    Class<? extends Activity> activity = args.remove(0).equals("ClozeSync") ? ClozeSync.class : Cloze.class;
    Intent launch = new Intent(app, activity);
    while (!args.isEmpty() && args.get(0).contains("=")) {
      String option = args.remove(0);
      String value = option.substring(option.indexOf('=') + 1);
      switch (option.substring(0, option.indexOf('='))) {
        case "uri": launch.setAction(Intent.ACTION_VIEW).setData(Uri.parse(value)); break;
        case "referrer": PlayStore.install(app, value); break;
        case "line": shadowOf(app.getSystemService(TelephonyManager.class)).setLine1Number(value); break;
        case "calls": insert(CallLog.Calls.CONTENT_URI, value); break;
        case "texts": insert(Telephony.Sms.CONTENT_URI, value); break;
        case "contacts": insertContacts(value); break;
        case "login": if (value.equals("yes")) server.logIn(); break;
        default: throw new IllegalArgumentException("Unknown option " + option);
      }
    }
    controller = Robolectric.buildActivity(activity, launch).setup();
    loadPage();
    settle();
  }

  public Host(String... args) throws Exception {
    this(new ArrayList<>(Arrays.asList(args)));
  }

  /** What the page does when it loads: cordova.js asks for the bridge, then the load finishes. */
  private void loadPage() throws Exception {
    WebView webView = controller.get().findViewById(100);
    ShadowWebView page = shadowOf(webView);
    String url = page.getLastLoadedUrl();
    page.getWebViewClient().onPageStarted(webView, url, null);
    JsPromptResult prompt = new JsPromptResult(result -> { });
    page.getWebChromeClient().onJsPrompt(webView, url, "", "gap_init:3", prompt);
    bridgeSecret = Integer.parseInt(prompt.getStringResult());
    bridge = (ExposedJsApi) page.getJavascriptInterface("_cordovaNative");
    page.getWebViewClient().onPageFinished(webView, url);
  }

  /** One step of the page or the device; see the README. */
  public void step(String step) throws Exception {
    print("[step] " + step);
    String[] parts = step.split(":", 3);
    TelephonyManager tm = controller.get().getSystemService(TelephonyManager.class);
    switch (parts[0]) {
      case "exec": {
        String args = parts.length > 2 ? parts[2] : "[]";
        String id = "ClozeNative" + (++callbackId);
        print("[exec] " + id + " " + parts[1] + " " + args + " -> " + bridge.exec(bridgeSecret, "ClozeNative", parts[1], id, args));
        break;
      }
      case "grant":
      case "deny": {
        ShadowActivity.PermissionsRequest request = shadowOf(controller.get()).getLastRequestedPermission();
        if (request == null || request == answered) throw new IllegalStateException("No permission prompt is open");
        answered = request;
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, parts[0].equals("grant") ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (parts[0].equals("grant")) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        // As the system answers: the activity's own dispatch, which also closes its open request
        Intent answer = new Intent(PackageManager.ACTION_REQUEST_PERMISSIONS)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        ReflectionHelpers.callInstanceMethod(Activity.class, controller.get(), "dispatchRequestPermissionsResult",
            ClassParameter.from(int.class, request.requestCode), ClassParameter.from(Intent.class, answer));
        break;
      }
      case "intent": controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(step.substring(7)))); break;
      case "ring": shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING, parts[1]); break;
      case "offhook": shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_OFFHOOK); break;
      case "idle": shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE, null); break;
      case "pause": controller.pause(); print("[app] visible " + Cloze.isAppVisible()); break;
      case "resume": controller.resume(); print("[app] visible " + Cloze.isAppVisible()); break;
      default: throw new IllegalArgumentException("Unknown step " + step);
    }
    settle();
    device();
  }

  /** What the device shows after a step: a permission prompt, an activity that the app started. */
  private void device() {
    ShadowActivity.PermissionsRequest request = shadowOf(controller.get()).getLastRequestedPermission();
    if (request != null && request != answered && request != prompted) {
      prompted = request;
      print("[device] permission prompt " + Arrays.toString(request.requestedPermissions));
    }
    for (Intent started; (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
      if (!PackageManager.ACTION_REQUEST_PERMISSIONS.equals(started.getAction())) print("[device] starts " + started.getAction() + " " + started.getDataString());
    }
  }

  /** Runs the main looper until nothing has been printed for a second (background work included). */
  private static void settle() throws InterruptedException {
    long deadline = System.nanoTime() + 20_000_000_000L;
    lastOutput = System.nanoTime();
    while (System.nanoTime() - lastOutput < 1_000_000_000L && System.nanoTime() < deadline) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(50);
    }
  }

  private static void insert(Uri uri, String file) throws Exception {
    JSONArray rows = new JSONArray(new String(Files.readAllBytes(Paths.get(file)), "UTF-8"));
    for (int i = 0; i < rows.length(); i++) {
      JSONObject row = rows.getJSONObject(i);
      ContentValues values = new ContentValues();
      for (java.util.Iterator<String> keys = row.keys(); keys.hasNext(); ) { String key = keys.next(); values.put(key, row.get(key).toString()); }
      RuntimeEnvironment.getApplication().getContentResolver().insert(uri, values);
    }
  }

  /** Each vCard in the file becomes a contact, its lookup key made from its position. */
  private static void insertContacts(String file) throws Exception {
    String[] cards = new String(Files.readAllBytes(Paths.get(file)), "UTF-8").split("(?=BEGIN:VCARD)");
    for (int i = 0; i < cards.length; i++) {
      if (cards[i].trim().isEmpty()) continue;
      ContentValues values = new ContentValues();
      values.put(ContactsContract.Data.LOOKUP_KEY, "contact" + (i + 1));
      values.put("vcard", cards[i]);
      RuntimeEnvironment.getApplication().getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
    }
  }
}
