package org.ixnolin.mobile.client.common;

import com.google.gwt.core.client.JavaScriptObject;
import com.google.gwt.user.client.Command;
import com.google.gwt.user.client.Window;

import org.ixnolin.mobile.client.resources.ApplicationMessages;

/**
 * Helper for the Progressive Web App installation.
 */
public class PWAHelper {

  /**
   * Register a listener that is called when the browser state changed.
   * The BeforeInstallPromptEvent is captured
   * @param callback the method to call.
   */
  public static native JavaScriptObject addStateListener(Command callback) /*-{
    $wnd.beforeInstallPromptEvent = $wnd.beforeInstallPromptEvent || false;
    return $wnd.callbackDeferredPrompt = function () {
      callback.@Command::execute()();
    };
  }-*/;

  /**
   * Unregister the listener.
   * @param listener the listener to remove
   */
  public static native void removeStateListener(JavaScriptObject listener) /*-{
    $wnd.callbackDeferredPrompt === listener ? $wnd.callbackDeferredPrompt = undefined : 0;
  }-*/;

  /**
   * Returns true if the app is installed (standalone mode).
   * @return true if the app is installed, false otherwise
   */
  public static native boolean isInstalledApp() /*-{
    return $wnd.matchMedia("(display-mode: standalone)").matches;
  }-*/;

  /**
   * Returns true if the installation prompt could be triggered.
   * @return true if the installation prompt could be triggered, false otherwise
   */
  public static native boolean canInstall() /*-{
    return !!$wnd.beforeInstallPromptEvent;
  }-*/;

  /**
   * Triggers the installation of the Progressive Web App by displaying the browser installation prompt if available,
   * or showing installation instructions tailored to the current browser and platform.
   */
  public static void installApp(ApplicationMessages messages) {
    requestInstallation(() -> showInstructions(messages));
  }

  /**
   * Shows the browser installation prompt if available.
   * @param callback called when the prompt is dismissed or not available
   */
  private native static void requestInstallation(Command callback) /*-{
    if ($wnd.beforeInstallPromptEvent) {
      $wnd.beforeInstallPromptEvent.prompt();
      $wnd.beforeInstallPromptEvent.userChoice.then(function (choiceResult) {
        if (choiceResult.outcome !== 'accepted') callback.@Command::execute()();
        $wnd.beforeInstallPromptEvent = null;
      })
    } else {
      callback.@Command::execute()();
    }
  }-*/;

  private static void showInstructions(ApplicationMessages messages) {
    // Installation requires a secure context (https)
    if (!isSecureContext()) {
      Window.alert(messages.installationRequiresHttps());
      return;
    }

    // Add to home screen: iOS
    if (isIos()) {
      Window.alert(isSafari() ? messages.installationIos() : messages.installationOpenSafari());
      return;
    }

    Window.alert(messages.installationBrowserMenu());
  }

  private static native boolean isSecureContext() /*-{
    return $wnd.isSecureContext || ($wnd.location && $wnd.location.protocol === 'https:');
  }-*/;

  private static native boolean isIos() /*-{
    return /iPad|iPhone|iPod/.test($wnd.navigator.userAgent) ||
        ($wnd.navigator.platform === 'MacIntel' && $wnd.navigator.maxTouchPoints > 1);
  }-*/;

  private static native boolean isSafari() /*-{
    var ua = $wnd.navigator.userAgent;
    return /Safari/.test(ua) &&
        !/CriOS|FxiOS|EdgiOS|OPiOS|DuckDuckGo\/\d+.*DuckDuckGo/.test(ua) &&
        !/ Version\/[.\d]+ Mobile\/\w+ Safari\/[.\d]+ .*[^.]Safari\/[.\d]+/.test(ua);
  }-*/;

}
