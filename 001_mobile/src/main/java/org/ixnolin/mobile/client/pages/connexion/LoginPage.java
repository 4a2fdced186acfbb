/*
 * Builds the login form from its UiBinder template and, when the go link is clicked, passes the
 * typed login and password with the host page's domainId to AuthentificationManager. On success
 * the manager clears the root panel, which removes this page; on refusal only the error label
 * changes.
 */
package org.ixnolin.mobile.client.pages.connexion;

import com.google.gwt.core.client.GWT;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.uibinder.client.UiHandler;
import com.google.gwt.user.client.ui.Anchor;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.PasswordTextBox;
import com.google.gwt.user.client.ui.TextBox;
import com.google.gwt.user.client.ui.Widget;

import org.ixnolin.mobile.client.common.AuthentificationManager;
import org.ixnolin.mobile.client.common.resources.ResourcesManager;
import org.ixnolin.mobile.client.components.base.PageContent;
import org.ixnolin.mobile.client.resources.ApplicationMessages;

/**
 * First step of the login: the user types its login and password.
 */
public class LoginPage extends PageContent {

    interface LoginPageUiBinder extends UiBinder<Widget, LoginPage> {}
    private static LoginPageUiBinder uiBinder = GWT.create(LoginPageUiBinder.class);

    /**
     * With provided = true, UiBinder uses this instance for the template's messages rather than
     * creating one, and the field initializer has already run when the constructor calls
     * createAndBindUi.
     */
    @UiField(provided = true) protected ApplicationMessages msg = GWT.create(ApplicationMessages.class);
    @UiField TextBox login;
    @UiField PasswordTextBox password;
    @UiField Label error;
    @UiField Anchor go;

    public LoginPage() {
        initWidget(uiBinder.createAndBindUi(this));
    }

    @UiHandler("go")
    void connexion(ClickEvent e) {
        // Empties an earlier refusal so a new attempt starts clean.
        error.setText("");
        AuthentificationManager.getInstance().authenticate(login.getText(), password.getText(),
                ResourcesManager.getParam("domainId"), () -> error.setText(msg.passwordRejected()));
    }
}
