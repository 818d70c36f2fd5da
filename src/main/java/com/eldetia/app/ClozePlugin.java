/*
 * Dispatches calls from JavaScript to public methods named c_<action> on a subclass, found by
 * reflection, and turns what they return into a PluginResult on the callback. Before a call runs,
 * the subclass's PERMISSIONS_REQUIRED and PERMISSIONS_OPTIONAL maps are checked. When permissions
 * are missing, the call is parked in a queue, and only the head of that queue is prompted for at a
 * time. The permission callback pops the head and either fails it on a required denial or re-runs
 * execute with the stored arguments and callback. It then prompts for the next entry.
 */
package com.eldetia.app;

import android.content.pm.PackageManager;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PermissionHelper;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ClozePlugin extends CordovaPlugin {
  /**
   * Marker return type: a c_ method that returns an instance of it has taken on sending its own
   * PluginResult through the callback, so execute sends nothing for it.
   */
  public static class Async {}
  
  /**
   * Parameter list every c_ action method must declare. getMethod finds only public methods with
   * exactly these types, so c_foo(JSONArray, CallbackContext) matches and any other signature ends
   * in the generic error reply.
   */
  private static Class[] ArgTypes = { JSONArray.class, CallbackContext.class };
  
  /**
   * Maps action name to permissions, filled by subclasses. Its key set also fixes the request
   * codes (see PERMISSION_ACTIONS).
   */
  protected Map<String, String[]> PERMISSIONS_REQUIRED = null;
  protected Map<String, String[]> PERMISSIONS_OPTIONAL = null;
  /**
   * Optional permissions that have already been prompted for once, granted or not, so the optional
   * check skips them and does not prompt again.
   */
  protected Map<String, Boolean> PERMISSIONS_OPTIONAL_PROCESSED = new HashMap<String, Boolean>();
  /**
   * Copy of PERMISSIONS_REQUIRED's keys, built on first use and then kept, so positions stay
   * stable. An action's position is its request code: if it holds [record, locate], a prompt for
   * locate uses code 1, and the answer for code 1 re-runs locate.
   */
  protected List<String> PERMISSION_ACTIONS = null;

  /**
   * Calls waiting for a permission answer; index 0 is the one currently being prompted for.
   */
  private ArrayList<PermissionCheck> permissionQueue = new ArrayList<PermissionCheck>();

  //JS entry point
  @Override
  public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
    return execute(action, args, callbackContext, false);
  }

  /**
   * optionalChecked is true only on the re-run after an optional prompt, which keeps that call
   * from queueing a second optional prompt.
   */
  public boolean execute(String action, JSONArray args, CallbackContext callbackContext, boolean optionalChecked) throws JSONException {
    PluginResult result = null;
    try {
      Method m = this.getClass().getMethod("c_" + action, ArgTypes);
      if (m == null) {
        throw new Exception("Method not found - c_" + action);
      }
       
      //Does the method need any permissions, and if so do we already have them?
      String[] required = PERMISSIONS_REQUIRED.get(action);
      if (required != null) {
        boolean hasPermissions = true;
        for (String perm : required) {
          if (!PermissionHelper.hasPermission(this, perm)) {
            hasPermissions = false;
          }
        }
        if (!hasPermissions) {
          // A prompt is shown only if nothing is already waiting; otherwise the entry waits until
          // earlier answers arrive.
          boolean triggerPrompt = permissionQueue.isEmpty();
          if (PERMISSION_ACTIONS == null) {
            PERMISSION_ACTIONS = new ArrayList<String>(PERMISSIONS_REQUIRED.keySet());
          }
          int index = PERMISSION_ACTIONS.indexOf(action);
          permissionQueue.add(new PermissionCheck(index, args, callbackContext, required));          
          if (triggerPrompt) {
            triggerPermissionCheck();
          }
          // Returning true with no result yet leaves the JavaScript callback open until the
          // permission answer re-runs or fails the call.
          return true;
        }

        if (!optionalChecked) {
          //Optional permissions?
          String[] optional = PERMISSIONS_OPTIONAL.get(action);
          if (optional != null) {
            boolean hasPermissionsOpt = true;
            for (String perm : optional) {
              if (!PERMISSIONS_OPTIONAL_PROCESSED.containsKey(perm) && !PermissionHelper.hasPermission(this, perm)) {
                hasPermissionsOpt = false;
              }
            }
            if (!hasPermissionsOpt) {
              boolean triggerPrompt = permissionQueue.isEmpty();
              if (PERMISSION_ACTIONS == null) {
                PERMISSION_ACTIONS = new ArrayList<String>(PERMISSIONS_REQUIRED.keySet());
              }
              int index = PERMISSION_ACTIONS.indexOf(action);
              permissionQueue.add(new PermissionCheck(index, args, callbackContext, optional, true));          
              if (triggerPrompt) {
                triggerPermissionCheck();
              }
              
              return true;
            }
          }
        }
      }
      
      // c_ methods may return an exception instead of throwing it; those are rethrown below so
      // they reach the same error replies.
      Object d = m.invoke(this, args, callbackContext);
      if (d == null) {
        result = new PluginResult(PluginResult.Status.OK, (String) null);
      } else if (d instanceof JSONException) {
        throw (JSONException) d;
      } else if (d instanceof Exception) {
        throw (Exception) d;
      } else if (d instanceof Boolean) {
        result = new PluginResult(PluginResult.Status.OK, (Boolean) d);
      } else if (d instanceof Integer) {
        result = new PluginResult(PluginResult.Status.OK, (Integer) d);
      } else if (d instanceof Float) {
        result = new PluginResult(PluginResult.Status.OK, (Float) d);
      } else if (d instanceof String) {
        result = new PluginResult(PluginResult.Status.OK, (String) d);
      } else if (d instanceof JSONArray) {
        result = new PluginResult(PluginResult.Status.OK, (JSONArray) d);
      } else if (d instanceof JSONObject) {
        result = new PluginResult(PluginResult.Status.OK, (JSONObject) d);
      } else if (d instanceof Async) {
        //Async type - so bail out and trust the method to send the PluginResult though the callbackContext
        return true;
      } else {
        throw new Exception("Unrecognized return type for " + action);
      }
    } catch (JSONException e) {
      Log.i("ClozeNative", "Exception - " + e.getMessage());
      result = new PluginResult(PluginResult.Status.ERROR, "Invalid argument type");
      callbackContext.sendPluginResult(result);
      return true;
    } catch (Exception e) {
      Log.i("ClozeNative", "Exception - " + e.getMessage());
      result = new PluginResult(PluginResult.Status.ERROR, e.getMessage());
      callbackContext.sendPluginResult(result);
      return true;
    }

    Log.i("ClozeNative", "Returning after " + action);
    callbackContext.sendPluginResult(result);
    return true;
  }
  
  protected void triggerPermissionCheck() {
    if (permissionQueue.isEmpty()) {
      return;
    }
    
    PermissionCheck permCheck = permissionQueue.get(0);
    PermissionHelper.requestPermissions(this, permCheck.index, permCheck.perms);    
  }
  
  @Override
  public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) throws JSONException {
    if (permissionQueue.isEmpty()) {
      return;
    }

    PermissionCheck permCheck = permissionQueue.get(0);
    // The head is removed before its request code is compared with the answer's code.
    permissionQueue.remove(0);
    
    if (requestCode != permCheck.index) {
      return;
    }

    for (int i : grantResults) {
      // Any single denial fails a required check with ILLEGAL_ACCESS_EXCEPTION and moves on to the
      // next queued prompt. For an optional check, denials are ignored and the call still runs.
      if (i == PackageManager.PERMISSION_DENIED && !permCheck.optional) {
        PluginResult result = new PluginResult(PluginResult.Status.ILLEGAL_ACCESS_EXCEPTION);
        permCheck.context.sendPluginResult(result);    
        triggerPermissionCheck();
        return;
      }
    }
    if (permCheck.optional) {
      for (String perm : permCheck.perms) {
        PERMISSIONS_OPTIONAL_PROCESSED.put(perm, true);
      }
    }
    
    // Maps the request code back to the action. The re-run passes optional=true after an optional
    // prompt. After a required prompt it passes false, so the optional check can still queue.
    // A re-run that queues a prompt on an empty queue starts it itself.
    boolean pending = !permissionQueue.isEmpty();
    String call = PERMISSION_ACTIONS.get(requestCode);
    this.execute(call, permCheck.args, permCheck.context, permCheck.optional);    
    if (pending) triggerPermissionCheck();
  }
  
  /**
   * Queued call: the request code, the original arguments and callback, the permissions being
   * asked for, and whether they are optional.
   */
  protected static class PermissionCheck {
    CallbackContext context;
    JSONArray args;
    int index;
    String[] perms;
    boolean optional;

    PermissionCheck(int index, JSONArray args, CallbackContext context, String[] perms) {
      this.index = index;
      this.args = args;
      this.context = context;
      this.perms = perms;
      this.optional = false;
    }

    PermissionCheck(int index, JSONArray args, CallbackContext context, String[] perms, boolean optional) {
      this.index = index;
      this.args = args;
      this.context = context;
      this.perms = perms;
      this.optional = optional;
    }
  }
}
