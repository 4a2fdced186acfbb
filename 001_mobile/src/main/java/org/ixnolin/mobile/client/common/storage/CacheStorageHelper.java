package org.ixnolin.mobile.client.common.storage;

/**
 * Helper to manage the CacheStorage API to store requests.
 */
public class CacheStorageHelper {

  /**
   * Store a specific request in the sw-cache.
   * The request is generated real-time to ensure browser has the same.
   * @param relativeUrl the relative URL that must be cached in the browser SW cache.
   */
  public static void store(String relativeUrl) {
    addToCache(relativeUrl);
  }

  /**
   * Clear the sw-cache.
   */
  public static native void clear() /*-{
    if (!('caches' in $wnd)) {
      return;
    }
    $wnd.caches.keys().then(function(cacheNames) {
      cacheNames.forEach(function(cacheName) {
        if (cacheName.includes('sw-cache')) {
          $wnd.caches['delete'](cacheName);
        }
      })
    });
  }-*/;

  private static native void addToCache(String relativePath) /*-{
    if (!('caches' in $wnd)) {
      return;
    }
    $wnd.caches.open($wnd.cacheName).then(function (cache) {
      if ($wnd.location.protocol === 'http:') {
        cache.add(relativePath);
      } else {
        cache.add(new $wnd.Request(relativePath, {
          cache: 'no-store'
        }));
      }
    });
  }-*/;
}
