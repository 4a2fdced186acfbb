package org.ixnolin.mobile.client.common.auth;

/**
 * Result of a biometric sign-in.
 */
public interface AuthCallback {

  /**
   * @param credentialId the id of the credential that signed in
   */
  void onSuccess(String credentialId);

  void onFailure();

}
