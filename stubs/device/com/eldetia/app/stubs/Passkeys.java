/*
 * Stand-in for the passkey provider (a sign-in service) that androidx.credentials reaches: installed
 * on the Robolectric device with the framework credential service turned off, so that the library
 * falls back to the provider class that a service's meta-data names. Create answers a registration
 * response for the request and keeps the credential; get answers an authentication response for a
 * kept credential of the relying party, and else the library's no-credential error.
 */
package com.eldetia.app.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.util.Base64;

import androidx.credentials.ClearCredentialStateRequest;
import androidx.credentials.CreateCredentialRequest;
import androidx.credentials.CreateCredentialResponse;
import androidx.credentials.CreatePublicKeyCredentialRequest;
import androidx.credentials.CreatePublicKeyCredentialResponse;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CredentialOption;
import androidx.credentials.CredentialProvider;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.GetPublicKeyCredentialOption;
import androidx.credentials.PublicKeyCredential;
import androidx.credentials.exceptions.ClearCredentialException;
import androidx.credentials.exceptions.CreateCredentialException;
import androidx.credentials.exceptions.CreateCredentialUnknownException;
import androidx.credentials.exceptions.GetCredentialException;
import androidx.credentials.exceptions.NoCredentialException;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowServiceManager;

public class Passkeys implements CredentialProvider {
  /** Kept credentials: relying party id to the credential's id. */
  private static final Map<String, String> kept = new ConcurrentHashMap<>();

  public Passkeys(Context context) {
  }

  public static void install(Application app) {
    ShadowServiceManager.setServiceAvailability("credential", false);
    ServiceInfo service = new ServiceInfo();
    service.name = Passkeys.class.getName();
    service.packageName = app.getPackageName();
    service.metaData = new Bundle();
    service.metaData.putString("androidx.credentials.CREDENTIAL_PROVIDER_KEY", Passkeys.class.getName());
    shadowOf(app.getPackageManager()).addOrUpdateService(service);
  }

  private static String base64(byte[] bytes) {
    return Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
  }

  private static JSONObject response(String type, String id, String challenge, String rpId) throws Exception {
    JSONObject clientData = new JSONObject().put("type", type).put("challenge", challenge).put("origin", "https://" + rpId);
    JSONObject response = new JSONObject().put("clientDataJSON", base64(clientData.toString().getBytes(StandardCharsets.UTF_8)));
    return new JSONObject().put("id", id).put("rawId", id).put("type", "public-key").put("response", response);
  }

  @Override
  public boolean isAvailableOnDevice() {
    return true;
  }

  @Override
  public void onCreateCredential(Context context, CreateCredentialRequest request, CancellationSignal cancel, Executor executor,
      CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException> callback) {
    // The cancel signal is never checked here or in get, unlike a real provider, which stops when
    // the request is cancelled.
    try {
      JSONObject options = new JSONObject(((CreatePublicKeyCredentialRequest) request).getRequestJson());
      String rpId = options.getJSONObject("rp").getString("id");
      byte[] raw = new byte[16];
      new SecureRandom().nextBytes(raw);
      String id = base64(raw);
      kept.put(rpId, id);
      String json = response("webauthn.create", id, options.getString("challenge"), rpId).toString();
      executor.execute(() -> callback.onResult(new CreatePublicKeyCredentialResponse(json)));
    } catch (Exception e) {
      executor.execute(() -> callback.onError(new CreateCredentialUnknownException(e.getMessage())));
    }
  }

  @Override
  public void onGetCredential(Context context, GetCredentialRequest request, CancellationSignal cancel, Executor executor,
      CredentialManagerCallback<GetCredentialResponse, GetCredentialException> callback) {
    try {
      for (CredentialOption option : request.getCredentialOptions()) {
        if (!(option instanceof GetPublicKeyCredentialOption)) continue;
        JSONObject options = new JSONObject(((GetPublicKeyCredentialOption) option).getRequestJson());
        String rpId = options.getString("rpId");
        String id = kept.get(rpId);
        if (id == null) continue;
        String json = response("webauthn.get", id, options.getString("challenge"), rpId).toString();
        executor.execute(() -> callback.onResult(new GetCredentialResponse(new PublicKeyCredential(json))));
        return;
      }
    } catch (Exception e) {
      // answered below as no credential
    }
    executor.execute(() -> callback.onError(new NoCredentialException("No passkey for this relying party")));
  }

  @Override
  public void onClearCredential(ClearCredentialStateRequest request, CancellationSignal cancel, Executor executor,
      CredentialManagerCallback<Void, ClearCredentialException> callback) {
    // Forgets every kept passkey, whereas clearing credential state in androidx.credentials signs
    // the user out and leaves a real provider's stored passkeys in place.
    kept.clear();
    executor.execute(() -> callback.onResult(null));
  }
}
