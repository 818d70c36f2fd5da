package com.eldetia.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.CallLog;
import android.provider.Telephony;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Listens for calls in the background and keeps the cdr.* call record that ClozeNative's listener
 * reads. Sends the phone's calls (bit 1 of cdr.syncBits) and texts (bit 2) that are newer than what
 * it last sent to the server, under the source and line ids that telephonyListen stored, and keeps in
 * cdr.syncState how far it has sent and a status for the page.
 */
public class ClozeBackgroundSync {
  private static final String TAG = "ClozeBackgroundSync";
  private static final ExecutorService executor = Executors.newSingleThreadExecutor();
  private static CallRecorder listener;

  public static synchronized void startListening(Context context) {
    if (listener == null) {
      Context app = context.getApplicationContext();
      listener = new CallRecorder(app);
      ((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).listen(listener, PhoneStateListener.LISTEN_CALL_STATE);
    }
    listener.sync();
  }

  public static synchronized void stopListening() {
    if (listener == null) return;
    ((TelephonyManager) listener.context.getSystemService(Context.TELEPHONY_SERVICE)).listen(listener, PhoneStateListener.LISTEN_NONE);
    listener = null;
  }

  private static class CallRecorder extends PhoneStateListener {
    private final Context context;
    private int lastState = TelephonyManager.CALL_STATE_IDLE;

    CallRecorder(Context context) {
      this.context = context;
    }

    @Override
    public void onCallStateChanged(int state, String number) {
      boolean ended = (state == TelephonyManager.CALL_STATE_IDLE);
      if (ended && lastState == TelephonyManager.CALL_STATE_IDLE) return;
      SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
      if (!ended) {
        if (lastState == TelephonyManager.CALL_STATE_IDLE) {
          // A call that rings first is inbound; one that goes off-hook first is outbound
          editor.putString("cdr.direction", state == TelephonyManager.CALL_STATE_RINGING ? "inbound" : "outbound");
          editor.remove("cdr.number");
        }
        if (number != null && number.length() != 0) editor.putString("cdr.number", number);
      }
      editor.putBoolean("cdr.active", !ended);
      editor.putLong("cdr.update", System.currentTimeMillis());
      editor.commit();
      lastState = state;
      if (ended) sync();
    }

    void sync() {
      executor.execute(this::send);
    }

    private boolean granted(String permission) {
      return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    private void send() {
      SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
      String sourceId = settings.getString("cdr.sourceId", null);
      if (sourceId == null) return;
      int syncBits = settings.getInt("cdr.syncBits", 7);
      try {
        JSONObject state = new JSONObject(settings.getString("cdr.syncState", "{}"));
        JSONObject status = state.optJSONObject("status");
        if (status == null) status = new JSONObject();
        JSONArray calls = new JSONArray();
        JSONArray texts = new JSONArray();
        if ((syncBits & 1) != 0 && granted(Cloze.perm("READ", "CALL_LOG"))) {
          calls = newer(CallLog.Calls.CONTENT_URI, new String[] { CallLog.Calls.DATE, CallLog.Calls.NUMBER, CallLog.Calls.TYPE, CallLog.Calls.DURATION }, state.optLong("calls"));
        }
        if ((syncBits & 2) != 0 && granted(Cloze.perm("READ", "SMS"))) {
          texts = newer(Telephony.Sms.CONTENT_URI, new String[] { Telephony.Sms.DATE, Telephony.Sms.ADDRESS, Telephony.Sms.TYPE, Telephony.Sms.BODY }, state.optLong("texts"));
        }
        if (calls.length() == 0 && texts.length() == 0) return;

        JSONObject data = new JSONObject();
        data.put("sourceId", sourceId);
        data.put("lineId", settings.getString("cdr.lineId", null));
        data.put("calls", calls);
        data.put("texts", texts);
        Cloze.serverPost("/api/cdr", data);

        // Rows come oldest first, so the last one sent is the newest
        if (calls.length() > 0) state.put("calls", calls.getJSONObject(calls.length() - 1).getLong(CallLog.Calls.DATE));
        if (texts.length() > 0) state.put("texts", texts.getJSONObject(texts.length() - 1).getLong(Telephony.Sms.DATE));
        status.put("synced", System.currentTimeMillis());
        status.put("calls", status.optInt("calls") + calls.length());
        status.put("texts", status.optInt("texts") + texts.length());
        state.put("status", status);
        settings.edit().putString("cdr.syncState", state.toString()).commit();
        Log.i(TAG, "CDR sent " + calls.length() + " calls and " + texts.length() + " texts");
      } catch (Exception e) {
        Log.i(TAG, "CDR sync Exception - " + e.getMessage());
      }
    }

    private JSONArray newer(Uri uri, String[] columns, long since) throws Exception {
      JSONArray rows = new JSONArray();
      Cursor cur = context.getContentResolver().query(uri, columns, columns[0] + " > ?", new String[] { Long.toString(since) }, columns[0] + " ASC");
      if (cur == null) return rows;
      try {
        while (cur.moveToNext()) {
          JSONObject row = new JSONObject();
          for (int i = 0; i < columns.length; i++) {
            if (cur.getType(i) == Cursor.FIELD_TYPE_INTEGER) row.put(columns[i], cur.getLong(i));
            else row.put(columns[i], cur.getString(i));
          }
          rows.put(row);
        }
      } finally {
        cur.close();
      }
      return rows;
    }
  }
}
