/*
 * Declares the texts of the pages; GWT.create builds the implementation whose methods return each
 * text for the current locale.
 */
package org.ixnolin.mobile.client.resources;

import com.google.gwt.i18n.client.Messages;
import com.google.gwt.safehtml.shared.SafeHtml;

/**
 * I18n messages of the application pages, with their default texts in ApplicationMessages.properties.
 */
public interface ApplicationMessages extends Messages {

  String installationRequiresHttps();

  String installationIos();

  String installationOpenSafari();

  String installationBrowserMenu();

  String login();

  String password();

  String passwordRejected();

  String signIn();

  /**
   * Unlike the String methods, this message is returned as SafeHtml, so it can carry markup.
   */
  SafeHtml codeLabel();

  String trustDevice();

  String recoveryCodePlaceholder();

  String useAuthenticatorCode();

  String useRecoveryCode();

  String recoveryCodeRejected();

  String twoFactorCodeRejected();

  /**
   * The name argument is inserted into the message pattern.
   */
  String signedInAs(String name);

  String version();

}
