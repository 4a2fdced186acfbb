/*
 * Second login step: the page builds its form from the UiBinder template, adds input and
 * accessibility hints to the two code fields, and submits whichever code is showing. setIds must
 * be called before the user presses go, because connexion passes the stored login, password and
 * domain id, along with the trimmed code, to AuthentificationManager. The recoveryMode flag
 * decides which section is visible, which field is read and which rejection message appears.
 * clearCodeError removes the error state when the user types, switches mode or submits again.
 */
package org.ixnolin.mobile.client.pages.connexion;

import com.google.gwt.core.client.GWT;
import com.google.gwt.core.client.Scheduler;
import com.google.gwt.dom.client.DivElement;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.KeyUpEvent;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.uibinder.client.UiHandler;
import com.google.gwt.user.client.DOM;
import com.google.gwt.user.client.ui.Anchor;
import com.google.gwt.user.client.ui.CheckBox;
import com.google.gwt.user.client.ui.FormPanel;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.PasswordTextBox;
import com.google.gwt.user.client.ui.TextBox;
import com.google.gwt.user.client.ui.Widget;

import org.ixnolin.mobile.client.common.AuthentificationManager;
import org.ixnolin.mobile.client.common.resources.ResourcesManager;
import org.ixnolin.mobile.client.components.base.PageContent;
import org.ixnolin.mobile.client.resources.ApplicationMessages;

/**
 * Second step of the multi-factor login: lets the user type its TOTP code, or a recovery code
 * if their authenticator is lost.
 */
public class TwoFactorPage extends PageContent {

    interface TwoFactorPageUiBinder extends UiBinder<Widget, TwoFactorPage> {}
    private static TwoFactorPageUiBinder uiBinder = GWT.create(TwoFactorPageUiBinder.class);

    private String login;
    private String password;
    private String domainId;
    /**
     * With provided = true the binder uses this field as it is and does not create it, so the
     * constructor must assign msg before createAndBindUi runs.
     */
    @UiField(provided = true) protected ApplicationMessages msg = null;
    @UiField Anchor go;
    @UiField PasswordTextBox codeField;
    @UiField CheckBox trustDevice;
    @UiField TextBox recoveryCodeField;
    @UiField Anchor recoveryToggle;
    @UiField DivElement totpSection;
    @UiField DivElement recoverySection;
    @UiField Label codeError;
    /**
     * The page starts in authenticator-code mode; only toggleRecoveryMode flips this flag.
     */
    private boolean recoveryMode = false;
  
    @UiField
    FormPanel form;
    @UiField
    DivElement version;

    public void setIds(String login, String password, String domainId) {
        this.login = login;
        this.password = password;
        this.domainId = domainId;
    }

    public TwoFactorPage() {
        msg = GWT.create(ApplicationMessages.class);
        initWidget(uiBinder.createAndBindUi(this));
        // Boolean.parseBoolean yields true only for a case-insensitive "true", so a missing
        // parameter or any other value hides the trust-device checkbox.
        trustDevice.setVisible(Boolean.parseBoolean(ResourcesManager.getParam("twoFactorTrustedDeviceEnabled")));

        // Hints for numeric one-time code entry and autofill.
        codeField.getElement().setId("totp-code");
        codeField.getElement().setAttribute("inputmode", "numeric");
        codeField.getElement().setAttribute("pattern", "[0-9]*");
        codeField.getElement().setAttribute("autocomplete", "one-time-code");
        codeField.getElement().setAttribute("autocapitalize", "none");
        codeField.getElement().setAttribute("autocorrect", "off");
        codeField.getElement().setAttribute("spellcheck", "off");
        codeField.getElement().setAttribute("placeholder", msg.codeLabel().asString());

        recoveryCodeField.getElement().setAttribute("autocomplete", "off");
        recoveryCodeField.getElement().setAttribute("autocapitalize", "none");
        recoveryCodeField.getElement().setAttribute("autocorrect", "off");
        recoveryCodeField.getElement().setAttribute("spellcheck", "false");
        recoveryCodeField.getElement().setAttribute("placeholder", msg.recoveryCodePlaceholder());

        // Target of aria-describedby on the two code fields: lets a screen reader announce
        // the rejection message when it appears, without the user having to re-focus the field.
        codeError.getElement().setId("two-factor-error");
        codeError.getElement().setAttribute("role", "alert");
        codeField.getElement().setAttribute("aria-describedby", "two-factor-error");
        recoveryCodeField.getElement().setAttribute("aria-describedby", "two-factor-error");

        form.getElement().setId("formLogin");
        form.getElement().setAttribute("autocomplete", "off");
        version.setId("version");
        version.setInnerText(msg.version() + " " + ResourcesManager.getVersion());

        // Deferred, so the title lookup runs after the current event finishes rather than during
        // construction.
        Scheduler.get().scheduleDeferred(new Scheduler.ScheduledCommand() {
            @Override
            public void execute() {
                DOM.getElementById("page-login-title").setInnerHTML(ResourcesManager.getLabel("login.title"));
            }
        });
    }

    // Dismiss the previous rejection error and its orange tint as soon as the user starts
    // retyping; any later submit re-shows them if the code is wrong again.
    @UiHandler({"codeField", "recoveryCodeField"})
    void codeChange(KeyUpEvent event) {
        clearCodeError();
    }

    private void clearCodeError() {
        codeError.setText("");
        codeField.getElement().getStyle().clearBackgroundColor();
        recoveryCodeField.getElement().getStyle().clearBackgroundColor();
        codeField.getElement().removeAttribute("aria-invalid");
        recoveryCodeField.getElement().removeAttribute("aria-invalid");
    }

    // Toggling recovery mode switches between the authenticator code and the recovery code sections.
    @UiHandler("recoveryToggle")
    void toggleRecoveryMode(ClickEvent event) {
        event.preventDefault();
        clearCodeError();
        recoveryMode = !recoveryMode;
        // Exactly one section is displayed at a time; the toggle link's text names the other mode,
        // the one a click would switch to.
        totpSection.getStyle().setProperty("display", recoveryMode ? "none" : "block");
        recoverySection.getStyle().setProperty("display", recoveryMode ? "block" : "none");
        recoveryToggle.setText(recoveryMode ? msg.useAuthenticatorCode() : msg.useRecoveryCode());
    }

    @UiHandler("go")
    void connexion(ClickEvent e) {
        // Only the field of the current mode is read; text left in the hidden field is ignored.
        String code = recoveryMode ? recoveryCodeField.getText() : codeField.getText();
        // A null, empty or whitespace-only code tints the field orange and returns without calling
        // the server; no message or aria-invalid is set in this case.
        if (code == null || code.trim().isEmpty()) {
            (recoveryMode ? recoveryCodeField : codeField).getElement().getStyle()
                .setBackgroundColor("#ec9c01");
            return;
        }
        // Clears any error left from the previous attempt before the new request starts.
        clearCodeError();
        // If an error occurs, then we stay here.
        boolean submittedRecoveryCode = recoveryMode;
        TextBox submittedField = recoveryMode ? recoveryCodeField : codeField;
        // The last argument marks the submitted field orange and aria-invalid, then puts the
        // mode-specific rejection text in codeError, which has role alert so screen readers
        // announce it.
        AuthentificationManager.getInstance().authenticateTwoFactor(login, password, domainId, code.trim(),
                trustDevice.getValue(), null,
                () -> {
                    submittedField.getElement().getStyle()
                        .setBackgroundColor("#ec9c01");
                    submittedField.getElement()
                        .setAttribute("aria-invalid", "true");
                    codeError.setText(
                        submittedRecoveryCode ? msg.recoveryCodeRejected() : msg.twoFactorCodeRejected());
                });
    }
}
