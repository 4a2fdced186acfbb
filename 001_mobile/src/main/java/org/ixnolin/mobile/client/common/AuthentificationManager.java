package org.ixnolin.mobile.client.common;

import com.google.gwt.core.client.GWT;
import com.google.gwt.user.client.Command;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.RootPanel;
import com.google.gwt.user.client.ui.Widget;

import org.ixnolin.mobile.client.common.network.rest.RestCallback;
import org.ixnolin.mobile.client.pages.connexion.TwoFactorPage;
import org.ixnolin.mobile.client.resources.ApplicationMessages;
import org.ixnolin.mobile.shared.dto.authentication.UserProfileDTO;
import org.ixnolin.mobile.shared.services.rest.AbstractService;
import org.ixnolin.mobile.shared.services.rest.ServiceAuthentication;

/**
 * Signs the user in: the password first, then a trusted device or a second factor.
 */
public class AuthentificationManager {

  private static final AuthentificationManager INSTANCE = new AuthentificationManager();

  private final ServiceAuthentication service = new ServiceAuthentication();
  private final ApplicationMessages msg = GWT.create(ApplicationMessages.class);

  /**
   * @return the manager
   */
  public static AuthentificationManager getInstance() {
    return INSTANCE;
  }

  /**
   * First step: checks the password, then passes a trusted device or shows the second step.
   * @param onError called when the password is refused
   */
  public void authenticate(String login, String password, String domainId, Command onError) {
    AbstractService.setCredentials(login, password, domainId);
    service.authentication(RestCallback.of(result -> {
      if (!result.twoFactorRequired) {
        signedIn(result);
        return;
      }
      service.authenticateTrustedDevice(RestCallback.of(this::signedIn, () -> {
        TwoFactorPage page = new TwoFactorPage();
        page.setIds(login, password, domainId);
        show(page);
      }));
    }, onError));
  }

  /**
   * Second step: checks the authenticator or recovery code.
   * @param onSuccess called once signed in, may be null
   * @param onError called when the code is refused
   */
  public void authenticateTwoFactor(String login, String password, String domainId, String code,
      boolean trustDevice, Command onSuccess, Command onError) {
    AbstractService.setCredentials(login, password, domainId);
    service.authenticateTwoFactor(code, trustDevice, RestCallback.of(result -> {
      signedIn(result);
      if (onSuccess != null) {
        onSuccess.execute();
      }
    }, onError));
  }

  private void signedIn(UserProfileDTO profile) {
    show(new Label(msg.signedInAs(profile.name)));
  }

  private static void show(Widget page) {
    RootPanel.get().clear();
    RootPanel.get().add(page);
  }
}
