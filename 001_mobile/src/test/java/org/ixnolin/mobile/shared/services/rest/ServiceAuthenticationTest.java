/*
 * Checks the requests that ServiceAuthentication builds, without any network. A subclass overrides
 * requestJson to store its arguments. Each test calls one public method and then compares the
 * stored HTTP method, URL, body and session flag with expected values. The recorded fields hold
 * only the latest request, so assertRequest must come after the call under test.
 */
package org.ixnolin.mobile.shared.services.rest;

import java.util.function.Function;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;
import org.ixnolin.mobile.client.common.network.rest.RestCallback;
import org.ixnolin.mobile.client.common.network.rest.RestMethod;
import org.ixnolin.mobile.shared.dto.authentication.UserProfileDTO;

class ServiceAuthenticationTest {

  private final RecordingAuthentication service = new RecordingAuthentication();
  /**
   * This callback has empty handlers, since the tests only check that this exact instance reaches
   * requestJson.
   */
  private final RestCallback<UserProfileDTO> callback = new RestCallback<UserProfileDTO>() {
    @Override
    public void onFailure(RestMethod restMethod, Throwable caught) {
    }

    @Override
    public void onSuccess(RestMethod restMethod, UserProfileDTO response) {
    }
  };

  @Test
  void passwordAuthenticationUsesBasicCredentialsRatherThanAStoredSession() {
    service.authentication(callback);

    // An empty endpoint means the bare PATH, and a null body means nothing is posted.
    assertRequest("", null);
    Assertions.assertSame(callback, service.callback);
  }

  @Test
  void totpKeepsLeadingZeroesAndSendsTrustPreferenceInJsonOnly() {
    service.authenticateTwoFactor("012345", true, callback);

    assertRequest("/two-factor", "{\"code\":\"012345\",\"trustDevice\":true}");
    Assertions.assertSame(callback, service.callback);
  }

  @Test
  void recoveryCodeUsesTheSameChallengeEndpointWithoutNumericConversion() {
    service.authenticateTwoFactor("aB12-cD34-ef56", false, callback);

    assertRequest("/two-factor", "{\"code\":\"aB12-cD34-ef56\",\"trustDevice\":false}");
  }

  @Test
  void codeCannotInjectAdditionalJsonFields() {
    // The Java literal is a, a quote, a backslash, a newline, a carriage return, a tab, then b.
    service.authenticateTwoFactor("a\"\\\n\r\tb", false, callback);

    // The expected body escapes each of those characters as \", \\, \n, \r and \t, so the whole
    // code stays one JSON string value and adds no fields.
    assertRequest("/two-factor", "{\"code\":\"a\\\"\\\\\\n\\r\\tb\",\"trustDevice\":false}");
  }

  @Test
  void trustedDeviceUsesTheCookieEndpointWithoutAnExplicitToken() {
    service.authenticateTrustedDevice(callback);

    assertRequest("/trusted-device", null);
    Assertions.assertSame(callback, service.callback);
  }

  @Test
  void enrollmentStartsWithoutSendingAnArbitraryUserId() {
    // A null callback works here because the override never invokes it.
    service.startEnrollment(null);

    assertRequest("/enrollment", null);
  }

  @Test
  void enrollmentConfirmationSendsTheCodeAndTrustPreferenceInJsonOnly() {
    // Both flag values go through the same service, and each call overwrites the recorded fields
    // before assertRequest reads them.
    for (boolean trustDevice : new boolean[]{false, true}) {
      service.confirmEnrollment("001234", trustDevice, null);
      assertRequest("/enrollment/confirm",
          "{\"code\":\"001234\",\"trustDevice\":" + trustDevice + "}");
    }
  }

  private void assertRequest(final String endpoint, final String expectedBody) {
    Assertions.assertEquals("POST", service.method);
    Assertions.assertEquals(ServiceAuthentication.PATH + endpoint, service.url);
    Assertions.assertEquals(expectedBody, service.body);
    // Every public method is expected to reach requestJson with useSession false.
    Assertions.assertFalse(service.useSession, "A stale session must not replace Basic credentials");
  }

  // Records the request instead of sending it.
  private static class RecordingAuthentication extends ServiceAuthentication {

    String method;
    String url;
    Object body;
    boolean useSession;
    RestCallback<?> callback;

    /**
     * Stores the arguments without calling the mapper or the callback, so no reply is ever parsed
     * in these tests.
     */
    @Override
    protected <T> void requestJson(final String method, final String url, final Object body,
        final Function<Object, T> mapper, final RestCallback<T> callback,
        final boolean useSession) {
      this.method = method;
      this.url = url;
      this.body = body;
      this.callback = callback;
      this.useSession = useSession;
    }
  }
}
