package org.ixnolin.mobile.client;

import com.google.gwt.core.client.EntryPoint;
import com.google.gwt.user.client.ui.RootPanel;

import org.ixnolin.mobile.client.pages.connexion.LoginPage;

/**
 * Start of the application: shows the first step of the login.
 */
public class MobileEntryPoint implements EntryPoint {

  @Override
  public void onModuleLoad() {
    RootPanel.get().add(new LoginPage());
  }
}
