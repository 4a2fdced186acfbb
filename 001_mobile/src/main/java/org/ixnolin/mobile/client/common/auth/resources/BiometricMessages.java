package org.ixnolin.mobile.client.common.auth.resources;

import com.google.gwt.i18n.client.Messages;

/**
 * I18n messages for the WebAuthn biometric flow.
 */
public interface BiometricMessages extends Messages {

  /** Name passed as {@code rp.name} and {@code user.name/displayName} in the WebAuthn options. */
  String appName();

  String successMessage();

  String errorMessage();

  String authFailed();

  String unavailable();

}
