package org.ixnolin.mobile.client.common.auth;

import com.google.gwt.core.client.GWT;
import com.google.gwt.user.client.Window;

import org.ixnolin.mobile.client.common.auth.resources.BiometricMessages;

/**
 * WebAuthn helper to manage biometric connection.
 */
public class BiometricAuthHelper {

  private static final BiometricMessages MESSAGES = GWT.create(BiometricMessages.class);

  public static native boolean isSupported() /*-{
    return !!window.PublicKeyCredential;
  }-*/;

  public static native void loginLocal(AuthCallback callback) /*-{
    var rpId = $wnd.location.hostname;

    // Uses localhost as rpId on a local development environment.
    if ($wnd.location.origin.includes("http://127.0.0.1:8080")) {
      rpId = "localhost";
    }

    // Random challenge can be done completely client-side
    var challenge = new Uint8Array(32);
    $wnd.crypto.getRandomValues(challenge);

    var options = {
      challenge: challenge,
      rpId: rpId,
      timeout: 60000,
      userVerification: "required" // requires PIN or biometric
    };

    try {
      $wnd.navigator.credentials.get({publicKey: options}).then(function (assertion) {
        callback.@org.ixnolin.mobile.client.common.auth.AuthCallback::onSuccess(Ljava/lang/String;)(assertion.id);
      }, function (error) {
        callback.@org.ixnolin.mobile.client.common.auth.AuthCallback::onFailure()();
      });
    } catch (error) {
      callback.@org.ixnolin.mobile.client.common.auth.AuthCallback::onFailure()();
    }
  }-*/;

  public static native void registerLocal(String username, String successMessage, String errorMessage) /*-{
    var rpId = $wnd.location.hostname;

    // Uses localhost as rpId on a local development environment.
    if ($wnd.location.origin.includes("http://127.0.0.1:8080")) {
      rpId = "localhost";
    }

    // Random user id
    var userId = new Uint8Array(16);
    $wnd.crypto.getRandomValues(userId);

    // Random temporary challenge for the local registration
    var challenge = new Uint8Array(32);
    $wnd.crypto.getRandomValues(challenge);

    var options = {
      challenge: challenge,
      rp: {
        name: username,
        id: rpId
      },
      user: {
        id: userId,
        name: username,
        displayName: username
      },
      pubKeyCredParams: [{type: "public-key", alg: -7}], // ES256 (ECDSA + P-256)
      authenticatorSelection: {
        authenticatorAttachment: "platform", // we don't want a security key
        userVerification: "required",        // requires biometric
        residentKey: "required"              // used for password-less sign in
      },
      attestation: "none",
    };

    $wnd.navigator.credentials.create({publicKey: options}).then(function () {
      $wnd.alert && successMessage && $wnd.alert(successMessage);
    }, function () {
      $wnd.alert && errorMessage && $wnd.alert(errorMessage);
    });
  }-*/;

  public static void register() {
    if (!isSupported()) {
      Window.alert(MESSAGES.unavailable());
      return;
    }
    registerLocal(MESSAGES.appName(), MESSAGES.successMessage(), MESSAGES.errorMessage());
  }

  public static native boolean isRegistered() /*-{
    // No API to detect whether the browser holds a credential for this rpId.
    return false;
  }-*/;

}
