/*
 * Wraps the authentication REST endpoints under one base path: password login, two-factor
 * challenge, trusted-device login, and authenticator enrollment start and confirmation. Each
 * public method hands postBasic four things: a suffix of PATH, an optional hand-built JSON body, a
 * mapper that turns the parsed JSON reply into a typed result, and the caller's callback. The
 * result reaches the caller only through that callback. The two nested classes hold enrollment
 * replies.
 */
package org.ixnolin.mobile.shared.services.rest;

import elemental2.core.JsArray;

import java.util.ArrayList;
import java.util.List;

import jsinterop.base.JsPropertyMap;

import org.ixnolin.mobile.client.common.network.rest.RestCallback;
import org.ixnolin.mobile.shared.dto.authentication.UserProfileDTO;

public class ServiceAuthentication extends AbstractService {

    public static final String PATH = "/ixnolin/services/authentication";

    /**
     * Sends no body, and the mapper reads the whole reply as a user profile.
     */
    public void authentication(RestCallback<UserProfileDTO> callback) {
        postBasic(PATH, null,
                (result) -> UserProfileDTO.fromJSON((JsPropertyMap<Object>) result), callback);
    }

    public void authenticateTwoFactor(String code, boolean trustDevice,
                                      RestCallback<UserProfileDTO> callback) {
        // The code travels as a JSON string, so "012345" keeps its leading zero and a recovery
        // code like "aB12-cD34-ef56" is sent unchanged.
        postBasic(PATH + "/two-factor", twoFactorRequestBody(code, trustDevice),
                (result) -> UserProfileDTO.fromJSON((JsPropertyMap<Object>) result), callback);
    }

    public void authenticateTrustedDevice(RestCallback<UserProfileDTO> callback) {
        postBasic(PATH + "/trusted-device", null,
                (result) -> UserProfileDTO.fromJSON((JsPropertyMap<Object>) result), callback);
    }

    public void startEnrollment(RestCallback<EnrollmentSetup> callback) {
        postBasic(PATH + "/enrollment", null, (result) -> {
            final JsPropertyMap<Object> json = (JsPropertyMap<Object>) result;
            // Both fields are cast to String without checks, so a missing field yields null in the
            // result.
            return new EnrollmentSetup((String) json.get("secret"), (String) json.get("qrCode"));
        }, callback);
    }

    public void confirmEnrollment(final String code, final boolean trustDevice,
                                  final RestCallback<EnrollmentResult> callback) {
        postBasic(PATH + "/enrollment/confirm",
                twoFactorRequestBody(code, trustDevice), (result) -> {
        final JsPropertyMap<Object> json = (JsPropertyMap<Object>) result;
        final UserProfileDTO profile =
                UserProfileDTO.fromJSON((JsPropertyMap<Object>) json.get("profile"));
        // The reply must contain recoveryCodes, because the loop reads its length directly.
        final JsArray<Object> rawCodes = (JsArray<Object>) json.get("recoveryCodes");
        final List<String> codes = new ArrayList<>();
        // Copies each entry into a Java list in reply order, so callers get a List<String> instead
        // of a JS array.
        for (int index = 0; index < rawCodes.length; index++) {
            codes.add((String) rawCodes.getAt(index));
        }
        return new EnrollmentResult(profile, codes);
        }, callback);
    }

    /**
     * Builds the JSON by concatenation and escapes only the code, while trustDevice prints as a
     * bare true or false; for example, ("001234", true) gives
     * {"code":"001234","trustDevice":true}.
     */
    private String twoFactorRequestBody(final String code, final boolean trustDevice) {
        // The trust-device preference is sent in the JSON body only.
        return "{\"code\":\"" + escapeJson(code) + "\",\"trustDevice\":" + trustDevice + "}";
    }

    /**
     * Holds the secret and qrCode strings read from the enrollment start reply.
     */
    public static class EnrollmentSetup {
        public final String secret;
        public final String qrCode;

        public EnrollmentSetup(final String secret, final String qrCode) {
            this.secret = secret;
            this.qrCode = qrCode;
        }
    }

    /**
     * Holds the profile and recovery codes from a confirmed enrollment, keeping the list built by
     * the mapper by reference.
     */
    public static class EnrollmentResult {
        public final UserProfileDTO profile;
        public final List<String> recoveryCodes;

        public EnrollmentResult(final UserProfileDTO profile, final List<String> recoveryCodes) {
            this.profile = profile;
            this.recoveryCodes = recoveryCodes;
        }
    }
}
