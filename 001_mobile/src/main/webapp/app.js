// What the application reads from the host page: ResourcesManager's params, labels and version,
// CacheStorageHelper's cache name, and PWAHelper's captured installation prompt.
var params = {domainId: "ixnolin", twoFactorTrustedDeviceEnabled: "true", version: "1.0"};
var labels = {"login.title": "Sign in"};
var cacheName = "ixnolin-sw-cache";

addEventListener("beforeinstallprompt", function (event) {
  event.preventDefault();
  window.beforeInstallPromptEvent = event;
  if (window.callbackDeferredPrompt) {
    window.callbackDeferredPrompt();
  }
});
