/*
 * Bridges a WebView app's JavaScript to Android features: package and install checks, clipboard,
 * cookie clearing, advertising ID, install-referrer attribution, telephony, contact export as
 * vCards, and passkey creation and sign-in. Each public c_ method takes the JSON argument array
 * and a CallbackContext, and returns either an immediate value or an Async marker when the answer
 * is sent later through that context. Results that arrive outside a call are pushed into the page
 * by running javascript: URLs on the UI thread, with values quoted through jsString. Call tracking
 * shares state across calls: the default SharedPreferences keys prefixed "cdr.", the static
 * direction field, and the single CallListener registered by c_telephonyListen.
 */
package com.eldetia.app;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebStorage;
import android.webkit.WebViewDatabase;

import androidx.credentials.CreateCredentialResponse;
import androidx.credentials.CreatePublicKeyCredentialRequest;
import androidx.credentials.Credential;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.GetPublicKeyCredentialOption;
import androidx.credentials.PublicKeyCredential;
import androidx.credentials.exceptions.CreateCredentialException;
import androidx.credentials.exceptions.GetCredentialException;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executor;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Native calls are the public c_ methods, and several of them share the "cdr." preference keys
 * with CallListener.
 */
public class ClozeNative extends ClozePlugin {
    private static final String TAG = "ClozeNative";
    /**
     * Number of the call in progress as seen by CallListener; it is null or empty between calls
     * and is reset to null when the phone goes idle.
     */
    private String currentCall = null;
    /**
     * Static, so the value is shared by every instance; it holds "inbound" or the stored
     * "cdr.direction" while a call is active and is cleared on idle.
     */
    public static String direction;
    public static boolean facebookRepaired = false;
    private CredentialManager credentialManager;
    /**
     * Receives call-state changes after c_telephonyListen registers it, and reports each change to
     * the page as app.callStateChange(number, direction), or with no arguments when a call ends.
     */
    private class CallListener extends PhoneStateListener {
        /**
         * Android calls a newly registered listener at once with the current state; this flag
         * stops that first callback, usually idle, from being reported as a completed call.
         */
        private boolean initial = true;
        /**
         * Re-reports the call in progress to the page; with no current call it falls back to
         * triggerPast only when triggerPast is true, and otherwise does nothing.
         */
        public void trigger(boolean triggerPast) {
            if ((currentCall == null) || (currentCall.length() == 0)) {
                if (triggerPast) triggerPast();
                return;
            }
            cordova.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    webView.loadUrl("javascript:app.callStateChange(" + jsString(currentCall) + ", " + jsString(direction) + ");");
                }
            });
        }
        /**
         * Reports a call recorded in preferences, used right after registration when the page
         * asked for a prompt.
         */
        public void triggerPast() {
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(cordova.getActivity());
            // A call still marked active is not treated as past, so nothing is reported.
            if (settings.getBoolean("cdr.active", false)) return;
            long updateMillis = System.currentTimeMillis();
            long cdrUpdate = settings.getLong("cdr.update", 0);
            // The record counts only if updated within the last 60000 ms; for example, cdr.update
            // 1000000 and a current time of 1045000 give 45000, which is reported, while a current
            // time of 1070000 gives 70000, which returns.
            if (updateMillis - cdrUpdate > 60000) return;
            final String number = settings.getString("cdr.number", null);
            final String thisDirection = settings.getString("cdr.direction", null);
            if ((number == null) || (thisDirection == null)) return;
            cordova.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    webView.loadUrl("javascript:app.callStateChange(" + jsString(number) + ", " + jsString(thisDirection) + ");");
                }
            });
        }

        /**
         * Ringing or off-hook starts or continues a call; any other state clears the call.
         */
        @Override
        public void onCallStateChanged(int state, String number) {
            if (state == TelephonyManager.CALL_STATE_RINGING || state == TelephonyManager.CALL_STATE_OFFHOOK) {
                // Off-hook alone leaves direction as it was, so a ringing call keeps "inbound"
                // after it is answered, while an outgoing call starts with direction still null.
                if (state == TelephonyManager.CALL_STATE_RINGING) direction = "inbound";
                // An empty number from the system does not overwrite a number already known from
                // an earlier callback.
                if (number != null && number.length() != 0) currentCall = number;
                if (currentCall == null || direction == null) {
                    // Did we recently prompt the user to make/accept a call? To us, from JS, it might as well be this one.
                    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(cordova.getActivity());
                    // Stored values fill only the fields that are still null and are used only
                    // while "cdr.active" is true.
                    if (settings.getBoolean("cdr.active", false)) {
                        if (currentCall == null)
                            currentCall = settings.getString("cdr.number", null);
                        if (direction == null)
                            direction = settings.getString("cdr.direction", null);
                    }
                }
                // Without any number nothing is sent to the page, and direction may stay set until
                // the next idle state.
                if (currentCall == null || currentCall.length() == 0) return;
                if (direction == null) direction = "inbound"; // Assume inbound if we have no data otherwise
                Log.i(TAG, "CDR Call in progress: " + currentCall + " (" + direction + ")");

                cordova.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        webView.loadUrl("javascript:app.callStateChange(" + jsString(currentCall) + ", " + jsString(direction) + ");");
                    }
                });
            } else {
                // Both fields are cleared before the report, so the next call starts with no
                // number and no direction.
                currentCall = null;
                direction = null;
                if (!initial) {
                    Log.i(TAG, "CDR Call completed");
                    cordova.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            webView.loadUrl("javascript:app.callStateChange();");
                        }
                    });
                }
            }
            // Cleared after the first callback of any state, so later idle states do report
            // completion.
            initial = false;
        }
    }
    /**
     * At most one listener is registered per plugin instance; c_telephonyListen reuses it instead
     * of registering again.
     */
    private CallListener currentListener;
        // Permissions
    public ClozeNative() {
        // Required permissions per call, keyed by the c_ method name without its prefix; the Calls
        // and Texts variants add the call-log or SMS and MMS permissions to the base phone-state
        // set, with names built by Cloze.perm.
        PERMISSIONS_REQUIRED = Collections.unmodifiableMap(new HashMap<String, String[]>() {{
                put("dial", new String[] { Manifest.permission.CALL_PHONE });
                put("phoneNumber", new String[] { Cloze.perm("READ", "PHONE_STATE"), Cloze.perm("READ", "PHONE_NUMBERS") });
                put("phoneNumberCalls", new String[] { Cloze.perm("READ", "PHONE_STATE"), Cloze.perm("READ", "PHONE_NUMBERS"), Cloze.perm("READ", "CALL_LOG") });
                put("phoneNumberTexts", new String[] { Cloze.perm("READ", "PHONE_STATE"), Cloze.perm("READ", "PHONE_NUMBERS"), Cloze.perm("READ", "SMS"), Cloze.perm("RECEIVE", "SMS"), Cloze.perm("RECEIVE", "MMS") });
                put("telephonyListen", new String[] { Cloze.perm("READ", "PHONE_STATE"), Cloze.perm("READ", "PHONE_NUMBERS") });
                put("telephonyListenCalls", new String[] { Cloze.perm("READ", "PHONE_STATE"), Cloze.perm("READ", "PHONE_NUMBERS"), Cloze.perm("READ", "CALL_LOG") });
                put("telephonyListenTexts", new String[] { Cloze.perm("READ", "PHONE_STATE"), Cloze.perm("READ", "PHONE_NUMBERS"), Cloze.perm("READ", "SMS"), Cloze.perm("RECEIVE", "SMS"), Cloze.perm("RECEIVE", "MMS") });
                put("syncContacts", new String[] { Manifest.permission.READ_CONTACTS });
            }});
        // Optional permissions per call; only dial, phoneNumber and telephonyListen have entries,
        // and both maps are wrapped as unmodifiable.
        PERMISSIONS_OPTIONAL = Collections.unmodifiableMap(new HashMap<String, String[]>() {{
                put("dial", new String[] { Manifest.permission.CALL_PHONE });
                put("phoneNumber", new String[] { Cloze.perm("READ", "CALL_LOG"), Cloze.perm("READ", "SMS"), Cloze.perm("RECEIVE", "SMS"), Cloze.perm("RECEIVE", "MMS") });
                put("telephonyListen", new String[] { Cloze.perm("READ", "CALL_LOG"), Cloze.perm("READ", "SMS"), Cloze.perm("RECEIVE", "SMS"), Cloze.perm("RECEIVE", "MMS") });
            }});
    }
    // Native calls
    public String c_package(JSONArray args, CallbackContext cc) throws JSONException {
        return cordova.getActivity().getApplicationContext().getPackageName();
    }
    public boolean c_accelerated(JSONArray args, CallbackContext cc) throws JSONException {
        // Reports whether the WebView's own view is hardware accelerated.
        return webView.getView().isHardwareAccelerated();
    }
    /**
     * Clears session and persistent cookies, syncs the cookie store, then deletes Web Storage data
     * and saved form data; always returns true.
     */
    public boolean c_clearCookies(JSONArray args, CallbackContext cc) throws JSONException {
    	Log.i(TAG, "Clearing cookies");
    	CookieManager cm = CookieManager.getInstance();
    	cm.removeSessionCookie();
    	cm.removeAllCookie();
    	CookieSyncManager.getInstance().sync();
        WebStorage.getInstance().deleteAllData();
        WebViewDatabase.getInstance(cordova.getActivity()).clearFormData();
    	return true;
    }
    /**
     * Puts args[0] on the clipboard as plain text; a missing argument throws JSONException before
     * the clipboard is touched.
     */
    public boolean c_copyToClipboard(JSONArray args, CallbackContext cc) throws JSONException, SecurityException {
        ClipboardManager clipboard = (ClipboardManager)cordova.getActivity().getApplicationContext().getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("Translated Text", args.getString(0)));
        return true;
    }
    /**
     * Reports installation by asking the package manager for args[0]; NameNotFoundException means
     * it is not installed.
     */
    public boolean c_isInstalled(JSONArray args, CallbackContext cc) throws JSONException {
        try {
            String packageName = args.getString(0);
            cordova.getActivity().getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
    /**
     * Opens args[1] with ACTION_VIEW; if no activity handles it, opens the store page for package
     * args[0] instead, and the result is true on each path that returns.
     */
    public boolean c_openOrInstall(JSONArray args, CallbackContext cc) throws JSONException {
        String packageName = args.getString(0);
        try {
            String url = args.getString(1);
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            cordova.getActivity().startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) { }
        // Not installed, so go to the store listing
        try {
            // Tries the market: scheme first and falls back to the https store page when no app
            // handles market: links.
            cordova.getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            cordova.getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
        return true;
    }

    // Advertising ID
    public Async c_getAdvertisingId(JSONArray args, final CallbackContext cc) throws JSONException {
        // The advertising-ID lookup runs on the thread pool because the Play services call blocks
        // and must not run on the main thread.
        cordova.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    long millis = System.currentTimeMillis();
                    String adId = null;
                    try {
                        // Any failure, including Play services being absent, is caught and leaves
                        // adId null.
                        AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(cordova.getActivity().getApplicationContext());
                        adId = info.getId();
                    } catch (Exception e) {
                        Log.i(TAG, "Could not get advertising Id: ");
                        e.printStackTrace();
                    }
                    Log.i(TAG, "Advertising Id time: " + (System.currentTimeMillis() - millis));
                    // Success and failure both send status OK, with a null message when the ID
                    // could not be read.
                    PluginResult result = new PluginResult(PluginResult.Status.OK, adId);
                    cc.sendPluginResult(result);
                }
            });
        return new Async();
    }

    // Facebook App Events
    public boolean c_logAppEvent(JSONArray args, CallbackContext cc) throws JSONException {
        // Only logs the event name from args[0] and reports success.
        Log.i(TAG, "Skipping logging Facebook event " + args.getString(0));
        return true;
    }
    
    // Google Play Install Referrer
    public boolean c_processDeepLink(JSONArray args, final CallbackContext cc) throws JSONException {
        // Check if we've looked up an install referrer before
        try {
            // The "referrer" key is written only after a successful lookup, so later calls return
            // at once without contacting the Play Store.
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(cordova.getActivity());
            if (settings.contains("referrer")) return true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The referrer is fetched asynchronously; the method returns true before any result, and
        // an attribution URL found later reaches the page through handleOpenURL.
        final InstallReferrerClient referrerClient = InstallReferrerClient.newBuilder(cordova.getActivity().getApplicationContext()).build();
        referrerClient.startConnection(new InstallReferrerStateListener() {
            @Override
            public void onInstallReferrerSetupFinished(int responseCode) {
                switch (responseCode) {
                    case InstallReferrerClient.InstallReferrerResponse.OK:
                        try {
                            // Connection established.
                            ReferrerDetails response = referrerClient.getInstallReferrer();
                            // The details are read first, and the connection is closed before the
                            // referrer string is parsed.
                            referrerClient.endConnection();
                            String referrerUrl = response.getInstallReferrer();
                            // Save this so we only do it once
                            Editor editor = PreferenceManager.getDefaultSharedPreferences(cordova.getActivity()).edit();
                            // Marked as done even when the referrer is null or later turns out not
                            // to be one of the app's links.
                            editor.putBoolean("referrer", true);
                            editor.apply();

                            // Referrers whose position of "eldetia.com" is greater than 0 are
                            // URL-decoded and used as they are, provided "/in/" appears after the
                            // first character; all others are parsed as UTM parameters.
                            if (referrerUrl != null) {
                                Map<String, String> params;
                                // Referrers without a scheme are plain UTM query strings; those are encoded as /in/attribute/...
                                if (referrerUrl.indexOf("eldetia.com") > 0) {
                                    // If we saved them properly, and we get one back, use the correct URL (decoded)
                                    referrerUrl = URLDecoder.decode(referrerUrl, "UTF-8");
                                    if (referrerUrl.indexOf("/in/") <= 0) return;
                                } else {
                                    String fullUrl = (referrerUrl.indexOf("://") > 0) ? referrerUrl : "https://www.eldetia.com/in/?" + referrerUrl;
                                    URL url = new URL(fullUrl);
                                    // Extract params
                                    params = new LinkedHashMap<String, String>();
                                    // Parameters without "=" are skipped; keys are URL-decoded but
                                    // values are kept in their encoded form, and a repeated key
                                    // keeps its last value.
                                    for (String param : url.getQuery().split("&")) {
                                        int idx = param.indexOf("=");
                                        if (idx < 0) continue;
                                        params.put(URLDecoder.decode(param.substring(0, idx), "UTF-8"), param.substring(idx + 1));
                                    }
                                    String source = params.get("utm_source");
                                    String attribute = params.get("utm_campaign");
                                    String keywords = params.get("utm_term");
                                    // utm_medium stands in for a missing utm_campaign.
                                    if (attribute == null) attribute = params.get("utm_medium");
                                    if ((source == null) || (attribute == null)) return; // It wasn't one of our links
                                    referrerUrl = "https://www.eldetia.com/in/attribute/" + source + "/campaign/" + attribute;
                                    if (keywords != null) referrerUrl += "/keywords/" + keywords;
                                 }
                                final String attribution = referrerUrl;
                                cordova.getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Malformed URLs and decoding errors are caught by the
                                        // outer handler and only printed, so no attribution is
                                        // sent.
                                        webView.loadUrl("javascript:handleOpenURL(" + jsString(attribution) + ");");
                                    }
                                });
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    case InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED:
                        // API not available on the current Play Store app.
                        break;
                    case InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE:
                        // Connection couldn't be established.
                        break;
                }
            }
            @Override
            public void onInstallReferrerServiceDisconnected() {
            }
        });
        return true;
    }   

    // Telephony
    public boolean c_phoneReady(JSONArray args, CallbackContext cc) throws JSONException {
        // True only when the SIM state is READY; any exception, such as a missing telephony
        // service, gives false.
        try {
                Context applicationContext = cordova.getActivity().getApplicationContext();
                TelephonyManager tm = (TelephonyManager)applicationContext.getSystemService(Context.TELEPHONY_SERVICE);
                return tm.getSimState() == TelephonyManager.SIM_STATE_READY;
        } catch (Exception e) {
            Log.i(TAG, "Exception - " + e.getMessage());
            return false;
        }
    }
    /**
     * Returns the line-1 number, or null when it is unavailable, empty, contains "?", or has no
     * digit from 1 to 9.
     */
    public String c_phoneNumber(JSONArray args, CallbackContext cc) throws JSONException, SecurityException {
        String phoneNumber = null;
        try {
                Context applicationContext = cordova.getActivity().getApplicationContext();
                TelephonyManager tm = (TelephonyManager)applicationContext.getSystemService(Context.TELEPHONY_SERVICE);
                phoneNumber = tm.getLine1Number();
                if (phoneNumber != null) {
                    if (phoneNumber.length() == 0) phoneNumber = null;
                    if (phoneNumber != null) {
                        if (phoneNumber.contains("?")) phoneNumber = null;
                        if (phoneNumber != null) {
                            // Keeps only the digits 1 to 9; for example "000-000" leaves nothing
                            // and is rejected, while "+15551234" keeps "15551234" and is returned
                            // unchanged.
                            if (phoneNumber.replaceAll("[^1-9]", "").length() == 0) phoneNumber = null;
                        }
                    }
                }
        } catch (Exception e) {
            Log.i(TAG, "Exception - " + e.getMessage());
        }
        return phoneNumber;    	
    }
    /**
     * Same result as c_phoneNumber; the Calls and Texts variants differ only in their permission
     * entries.
     */
    public String c_phoneNumberCalls(JSONArray args, CallbackContext cc) throws JSONException, SecurityException {
        return c_phoneNumber(args, cc);
    }
    public String c_phoneNumberTexts(JSONArray args, CallbackContext cc) throws JSONException, SecurityException {
        return c_phoneNumber(args, cc);
    }
    /**
     * Starts the call directly with ACTION_CALL and a tel: URI built from args[0], which needs
     * CALL_PHONE rather than opening the dialer.
     */
    public boolean c_dial(JSONArray args, CallbackContext cc) throws JSONException, SecurityException {
        //now dial
        String phoneNumber = args.getString(0);
        Intent intent = new Intent(Intent.ACTION_CALL);
        intent.setData(Uri.parse("tel:" + phoneNumber));
        cordova.getActivity().startActivity(intent);
        return true;
    }
    public boolean c_telephonyStop(JSONArray args, CallbackContext cc) throws JSONException, SecurityException {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(cordova.getActivity());
        // Acts only when a source is stored; it clears the source, line and sync state, resets the
        // processed optional permissions and stops background sync.
        if (settings.getString("cdr.sourceId", null) != null) {
            Editor editor = settings.edit();
            editor.putString("cdr.sourceId", null);
            editor.putString("cdr.lineId", null);
            editor.putString("cdr.syncState", null);
            editor.apply();
            PERMISSIONS_OPTIONAL_PROCESSED.clear();
            ClozeBackgroundSync.stopListening();
        }
        return true;
    }
    /**
     * Clears only the stored sync state and keeps the source and line ids, so background sync can
     * start over for the same source.
     */
    public boolean c_telephonyReset(JSONArray args, CallbackContext cc) throws JSONException, SecurityException {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(cordova.getActivity());
        if (settings.getString("cdr.sourceId", null) != null) {
            Editor editor = settings.edit();
            editor.putString("cdr.syncState", null);
            editor.apply();
        }
        return true;
    }
    public JSONObject c_telephonyStatus(JSONArray args, CallbackContext cc) throws JSONException, SecurityException {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(cordova.getActivity());
        // The stored sync state is a JSON object whose "status" member is returned; a missing
        // state defaults to "{}" and yields null, and malformed JSON also gives null.
        String syncState = settings.getString("cdr.syncState", "{}");
        try {
            return new JSONObject(syncState).optJSONObject("status");
        } catch (JSONException e) {
            return null;
        }
    }
    /**
     * Null-aware equality: two nulls match, and a null never matches a string.
     */
    private boolean equivalent(String a, String b) {
        if ((a == null) && (b == null)) return true;
        if (a == null) return false;
        if (b == null) return false;
        return a.equals(b);
    }
    // Quotes a value as a JavaScript string literal for use in a javascript: URL
    private static String jsString(String value) {
        return JSONObject.quote(String.valueOf(value)).replace("%", "\\u0025");
    }
    /**
     * Arguments are sourceId, lineId, a prompt flag and sync bits; it stores the source and line,
     * starts or stops background sync, and registers the call listener once per plugin instance.
     */
    public boolean c_telephonyListen(JSONArray args, CallbackContext cc) throws JSONException, SecurityException {
        String sourceId = args.optString(0);
        String lineId = args.optString(1);
        boolean doPrompt = args.optBoolean(2);
        int newSyncBits = args.optInt(3);
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(cordova.getActivity());
        String oldSourceId = settings.getString("cdr.sourceId", null);
        String oldLineId = settings.getString("cdr.lineId", null);
        // Stored sync bits default to 7 when none were saved, while missing new bits default to 0,
        // so a first call without bits stores 0.
        int syncBits = settings.getInt("cdr.syncBits", 7);
        Context applicationContext = cordova.getActivity().getApplicationContext();

        // The org.json optString turns a JSON null into the text "null", which is mapped back to
        // null here.
        if ((lineId != null) && (lineId.equals("null"))) lineId = null;
        // Don't allow listening with null *or* unrecognized line when we're determining the sourceId
        if (lineId == null) {
            // With no line given, the device's line-1 number is used and must pass the same checks
            // as c_phoneNumber; otherwise nothing is stored and false is returned.
            try {
                TelephonyManager tm = (TelephonyManager)applicationContext.getSystemService(Context.TELEPHONY_SERVICE);
                lineId = tm.getLine1Number();
                if (lineId == null) return false;
                if (lineId.length() == 0) return false;
                if (lineId.contains("?")) return false; // e.g., "CHN-CC02"
                if (lineId.replaceAll("[^1-9]", "").length() == 0) return false;
            } catch (Exception e) {
                Log.i(TAG, "CDR telephonyListen Exception - " + e.getMessage());
                return false;
            }
        }

        // Preferences are written only when the source, line or sync bits differ from the stored
        // values.
        if (!equivalent(oldSourceId, sourceId) || !equivalent(oldLineId, lineId) || (newSyncBits != syncBits)) {
            // Store the new source and line ids and sync bits
            Editor editor = settings.edit();
            editor.putString("cdr.sourceId", sourceId);
            editor.putString("cdr.lineId", lineId);
            editor.putInt("cdr.syncBits", newSyncBits);
            editor.apply();
        }

        if (sourceId == null) ClozeBackgroundSync.stopListening(); else ClozeBackgroundSync.startListening(applicationContext);

        // When running as the com.eldetia.app.sync package, it stops after updating preferences
        // and background sync, without any call listener.
        if (applicationContext.getPackageName().equals("com.eldetia.app.sync")) return true;

        // A second call does not register again; it re-reports the current call, or a recent past
        // call when prompting.
        if (currentListener != null) {
            currentListener.trigger(doPrompt);
            return true;
        }

        try {
                TelephonyManager tm = (TelephonyManager)applicationContext.getSystemService(Context.TELEPHONY_SERVICE);
                // The field is assigned inside the listen call, so if listen throws, the field may
                // still hold an unregistered listener and later calls take the trigger path above.
                tm.listen(currentListener = new CallListener(), PhoneStateListener.LISTEN_CALL_STATE);
                // Prompting reports a call from the last minute stored in preferences, since the
                // new listener has not yet seen any call.
                if (doPrompt) currentListener.triggerPast();
                Log.i(TAG, "CDR Listening for call state changes");
                return true;
        } catch (Exception e) {
            Log.i(TAG, "CDR telephonyListen Exception - " + e.getMessage());
        }
        return false;
    }
    /**
     * Same behaviour as c_telephonyListen; the variants differ only in their permission entries.
     */
    public boolean c_telephonyListenCalls(JSONArray args, CallbackContext cc) throws JSONException, SecurityException {
        return c_telephonyListen(args, cc);
    }
    public boolean c_telephonyListenTexts(JSONArray args, CallbackContext cc) throws JSONException, SecurityException {
        return c_telephonyListen(args, cc);
    }
    
    // Contacts
    public Async c_syncContacts(JSONArray args, final CallbackContext cc) throws JSONException {
        // Name of the page function that receives each batch as eventName(batch, isComplete); an
        // empty string is used when args[0] is missing.
        final String eventName = args.optString(0);
        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                String[] projection = { ContactsContract.Data.LOOKUP_KEY }; // COLUMNS
                ContentResolver cr = cordova.getActivity().getContentResolver();
                // Queries every contact data row sorted by contact ID, reading only the lookup key
                // of each row.
                Cursor cur = cr.query(ContactsContract.Data.CONTENT_URI, projection, null, null, ContactsContract.Data.CONTACT_ID + " ASC");
                if (cur == null) {
                    Log.i(TAG, "Invalid contacts cursor");
                    cc.error("Invalid contacts cursor");
                    return;
                }
                // The row count goes back first as the call's result; the vCards follow through
                // the page function.
                int count = cur.getCount();
                PluginResult result = new PluginResult(PluginResult.Status.OK, count);
                cc.sendPluginResult(result);
                // With no rows, only the count is sent and the page function is never called.
                if (count == 0) {
                    cur.close();
                    return;
                }
                JSONArray batch = new JSONArray();
                while (cur.moveToNext()) {
                    String contactKey = cur.getString(0);
                    try {
                        // Read the contact's vCard directly
                        FileInputStream is = cr.openAssetFileDescriptor(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_VCARD_URI, contactKey), "r").createInputStream();
                        StringBuilder out = new StringBuilder();
                        Reader reader = new InputStreamReader(is, "UTF-8");
                        char[] buffer = new char[1024];
                        // Reads the vCard in 1024-character chunks until read returns -1.
                        for (int read = reader.read(buffer); read > 0; read = reader.read(buffer)) {
                            out.append(buffer, 0, read);
                        }
                        reader.close();
                        String vcf = out.toString();
                        JSONObject itemData = new JSONObject();
                        itemData.put("id", contactKey);
                        itemData.put("vcardData", vcf);
                        batch.put(itemData);
                        // Sends every 50 items; for example 120 readable rows give batches of 50
                        // and 50 with false, then the last 20 with true.
                        if (batch.length() >= 50) {
                            sendBatch(eventName, batch, false);
                            batch = new JSONArray();
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "syncContacts error", e);
                    }
                }
                cur.close();
                // The final call always carries isComplete true, even when the batch is empty
                // because the row total was a multiple of 50.
                sendBatch(eventName, batch, true);
            }
        });
        return new Async();
    }
    /**
     * Posts the batch to the UI thread, then sleeps 100 ms on the calling thread-pool thread,
     * which spaces out the batches.
     */
    private void sendBatch(final String eventName, final JSONArray batch, final boolean isComplete) {
        cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A javascript: URL is percent-decoded, so percent signs in the data are escaped as in jsString
                String json = batch.toString().replace("%", "\\u0025");
                // The event name is inserted unquoted as the function to call, followed by the
                // JSON array and the completion flag.
                webView.loadUrl("javascript:" + eventName + "(" + json + ", " + isComplete + ")");
            }
        });
        try { // Throttle batches sent to the WebView
            Thread.sleep(100);
        } catch (Exception e) {
            Log.i(TAG, "sendBatch " + e.getMessage());
        }
    }

    // WebAuthentication
    private CredentialManager getCredentialManager() {
        // Created lazily on first use from the application context and reused by both passkey
        // calls.
        if (credentialManager == null) credentialManager = CredentialManager.create(cordova.getActivity().getApplicationContext());
        return credentialManager;
    }
    /**
     * args[0] is the creation request JSON; the registration response JSON, or an error message,
     * is sent later through cc.
     */
    public Async c_webauthnCreate(JSONArray args, final CallbackContext cc) throws JSONException, SecurityException {
        String request = args.getString(0);
        CreatePublicKeyCredentialRequest credRequest = new CreatePublicKeyCredentialRequest(request, null);
        Executor executor = cordova.getThreadPool();
        // Callbacks run on the Cordova thread pool, and the Activity is passed so the system can
        // show its credential UI.
        getCredentialManager().createCredentialAsync(cordova.getActivity(), credRequest, null, executor, new CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException>() {
            @Override
            public void onResult(CreateCredentialResponse result) {
                PluginResult pluginResult;
                try {
                    // The registration JSON is read from the response bundle under this key; a
                    // missing value or other failure is reported as an error.
                    String cred = result.getData().getString("androidx.credentials.BUNDLE_KEY_REGISTRATION_RESPONSE_JSON");
                    pluginResult = new PluginResult(PluginResult.Status.OK, cred);
                } catch (Exception e) {
                    pluginResult = new PluginResult(PluginResult.Status.ERROR, e.getMessage());
                }
                cc.sendPluginResult(pluginResult);
            }
            @Override
            public void onError(CreateCredentialException e) {
                PluginResult pluginResult = new PluginResult(PluginResult.Status.ERROR, e.getMessage());
                cc.sendPluginResult(pluginResult);
            }
        });
        return new Async();
    }
    public Async c_webauthnGet(JSONArray args, final CallbackContext cc) throws JSONException, SecurityException {
        String request = args.getString(0);
        // args[0] is the request JSON; it becomes the only option of the get request, so only
        // passkeys are offered.
        GetPublicKeyCredentialOption credRequest = new GetPublicKeyCredentialOption(request, null);
        GetCredentialRequest getRequest = new GetCredentialRequest.Builder().addCredentialOption(credRequest).build();
        Executor executor = cordova.getThreadPool();
        getCredentialManager().getCredentialAsync(cordova.getActivity(), getRequest, null, executor, new CredentialManagerCallback<GetCredentialResponse, GetCredentialException>() {
            @Override
            public void onResult(GetCredentialResponse result) {
                PluginResult pluginResult;
                Credential credential = result.getCredential();
                try {
                    // Any credential type other than a public-key credential is reported as
                    // "Invalid credential type".
                    if (credential instanceof PublicKeyCredential) {
                        String cred = ((PublicKeyCredential) credential).getAuthenticationResponseJson();
                        pluginResult = new PluginResult(PluginResult.Status.OK, cred);
                    } else {
                        pluginResult = new PluginResult(PluginResult.Status.ERROR, "Invalid credential type");
                    }
                } catch (Exception e) {
                    pluginResult = new PluginResult(PluginResult.Status.ERROR, e.getMessage());
                }
                cc.sendPluginResult(pluginResult);
            }
            @Override
            public void onError(GetCredentialException e) {
                PluginResult pluginResult = new PluginResult(PluginResult.Status.ERROR, e.getMessage());
                cc.sendPluginResult(pluginResult);
            }
        });
        return new Async();
    }
}
