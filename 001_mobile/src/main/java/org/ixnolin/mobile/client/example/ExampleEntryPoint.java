/*
 * Binds the controls of the host page, found by element id, to the install, biometric, cache and
 * two-factor enrollment calls, and writes each result as the inner text of another element.
 * Enrollment takes two clicks in order: enrollment-start stores the Basic credentials in
 * AbstractService's static field and asks for a secret and QR code, then enrollment-confirm sends
 * the typed code without setting credentials again, so it relies on those last stored. A refusal
 * at either step writes a message into enrollment-error, and a later successful confirm empties
 * it.
 */
package org.ixnolin.mobile.client.example;

import com.google.gwt.core.client.EntryPoint;
import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Document;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.InputElement;
import com.google.gwt.user.client.Command;
import com.google.gwt.user.client.ui.Button;

import org.ixnolin.mobile.client.common.PWAHelper;
import org.ixnolin.mobile.client.common.auth.AuthCallback;
import org.ixnolin.mobile.client.common.auth.BiometricAuthHelper;
import org.ixnolin.mobile.client.common.auth.resources.BiometricMessages;
import org.ixnolin.mobile.client.common.network.rest.RestCallback;
import org.ixnolin.mobile.client.common.resources.ResourcesManager;
import org.ixnolin.mobile.client.common.storage.CacheStorageHelper;
import org.ixnolin.mobile.client.resources.ApplicationMessages;
import org.ixnolin.mobile.shared.services.rest.AbstractService;
import org.ixnolin.mobile.shared.services.rest.ServiceAuthentication;

/**
 * Example page: wires the controls of example.html to the helper calls and to the two-factor
 * enrollment, and writes their results on the page.
 */
public class ExampleEntryPoint implements EntryPoint {

  private final ApplicationMessages msg = GWT.create(ApplicationMessages.class);
  private final BiometricMessages biometricMessages = GWT.create(BiometricMessages.class);
  private final ServiceAuthentication service = new ServiceAuthentication();

  @Override
  public void onModuleLoad() {
    // The listener redraws both install fields whenever PWAHelper reports a change; the direct
    // call after it fills them once at load.
    PWAHelper.addStateListener(this::showInstallState);
    showInstallState();
    on("install", () -> PWAHelper.installApp(msg));

    // text accepts any Object, so this boolean shows as "true" or "false".
    text("biometric-supported", BiometricAuthHelper.isSupported());
    on("biometric-register", BiometricAuthHelper::register);
    on("biometric-login", () -> BiometricAuthHelper.loginLocal(new AuthCallback() {
      @Override
      public void onSuccess(String credentialId) {
        text("biometric-result", credentialId);
      }

      @Override
      public void onFailure() {
        text("biometric-result", biometricMessages.authFailed());
      }
    }));

    // The URL field is read on each click, not at load, so the current input is stored.
    on("cache-store", () -> CacheStorageHelper.store(value("cache-url")));
    on("cache-clear", CacheStorageHelper::clear);

    on("enrollment-start", () -> {
      // The domain comes from the host page params; an absent domainId param yields null, which
      // the concatenation in setCredentials writes as the text "null".
      AbstractService.setCredentials(value("login"), value("password"), ResourcesManager.getParam("domainId"));
      service.startEnrollment(RestCallback.of(setup -> {
        text("enrollment-secret", setup.secret);
        text("enrollment-qr-code", setup.qrCode);
      }, () -> text("enrollment-error", msg.passwordRejected())));
    });
    // The trust-device checkbox is also read at click time.
    on("enrollment-confirm", () -> service.confirmEnrollment(value("code"),
        InputElement.as(Document.get().getElementById("trust-device")).isChecked(),
        RestCallback.of(result -> {
          // Clears a refusal left by an earlier attempt.
          text("enrollment-error", "");
          text("enrollment-user", result.profile.name);
          text("enrollment-recovery-codes", String.join(" ", result.recoveryCodes));
        }, () -> text("enrollment-error", msg.twoFactorCodeRejected()))));
  }

  private void showInstallState() {
    text("installed", PWAHelper.isInstalledApp());
    text("can-install", PWAHelper.canInstall());
  }

  /**
   * The element must already be in the page when onModuleLoad runs, since it is looked up and
   * wrapped then.
   */
  private static void on(String id, Command command) {
    Button.wrap(Document.get().getElementById(id)).addClickHandler(event -> command.execute());
  }

  /**
   * A null value is written as "null" by String.valueOf.
   */
  private static void text(String id, Object value) {
    Document.get().getElementById(id).setInnerText(String.valueOf(value));
  }

  /**
   * The id must name an input element, because InputElement.as treats it as one.
   */
  private static String value(String id) {
    return InputElement.as(Document.get().getElementById(id)).getValue();
  }
}
