package org.ixnolin.mobile.shared.dto.authentication;

import jsinterop.base.Js;
import jsinterop.base.JsPropertyMap;

/**
 * The profile of a user, as the authentication service sends it.
 */
public class UserProfileDTO {

  public String login;
  public String name;
  /** True when the password was right but a second factor is still needed. */
  public boolean twoFactorRequired;

  /**
   * @param json the JSON profile
   * @return the profile
   */
  public static UserProfileDTO fromJSON(JsPropertyMap<Object> json) {
    UserProfileDTO profile = new UserProfileDTO();
    profile.login = (String) json.get("login");
    profile.name = (String) json.get("name");
    profile.twoFactorRequired = Js.isTruthy(json.get("twoFactorRequired"));
    return profile;
  }
}
