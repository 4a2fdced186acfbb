package org.ixnolin.mobile.client.common.resources;

import com.google.gwt.i18n.client.Dictionary;

/**
 * Reads the params, labels and version that the host page defines in its JS objects.
 */
public class ResourcesManager {

  /**
   * @param name the param name
   * @return the value of the host page param, or null if absent
   */
  public static String getParam(String name) {
    Dictionary params = Dictionary.getDictionary("params");
    return params.keySet().contains(name) ? params.get(name) : null;
  }

  /**
   * @param key the label key
   * @return the host page label
   */
  public static String getLabel(String key) {
    return Dictionary.getDictionary("labels").get(key);
  }

  /**
   * @return the application version
   */
  public static String getVersion() {
    return getParam("version");
  }
}
