package org.ixnolin.mobile.shared.services.rest;

import com.google.gwt.xhr.client.XMLHttpRequest;

import elemental2.core.Global;

import java.util.function.Function;

import org.ixnolin.mobile.client.common.network.rest.RestCallback;
import org.ixnolin.mobile.client.common.network.rest.RestMethod;

/**
 * Base of the REST services: sends JSON requests and maps their JSON answers.
 */
public abstract class AbstractService {

  private static String credentials;

  /**
   * Sets the HTTP Basic credentials of the requests that use no stored session.
   * @param login the user login
   * @param password the user password
   * @param domainId the domain the user signs in to
   */
  public static void setCredentials(String login, String password, String domainId) {
    credentials = domainId + "\\" + login + ":" + password;
  }

  protected <T> void postBasic(String url, Object body, Function<Object, T> mapper, RestCallback<T> callback) {
    requestJson("POST", url, body, mapper, callback, false);
  }

  protected <T> void requestJson(final String method, final String url, final Object body,
      final Function<Object, T> mapper, final RestCallback<T> callback, final boolean useSession) {
    XMLHttpRequest request = XMLHttpRequest.create();
    request.open(method, url);
    request.setRequestHeader("Content-Type", "application/json");
    if (!useSession) {
      request.setRequestHeader("Authorization", "Basic " + base64(credentials));
    }
    request.setOnReadyStateChange(xhr -> {
      if (xhr.getReadyState() != XMLHttpRequest.DONE) {
        return;
      }
      xhr.clearOnReadyStateChange();
      RestMethod restMethod = new RestMethod(method, url, xhr.getStatus(), xhr.getResponseText());
      T response;
      try {
        if (xhr.getStatus() != 200) {
          throw new IllegalStateException(xhr.getStatus() + " " + xhr.getResponseText());
        }
        response = mapper.apply(Global.JSON.parse(xhr.getResponseText()));
      } catch (RuntimeException caught) {
        callback.onFailure(restMethod, caught);
        return;
      }
      callback.onSuccess(restMethod, response);
    });
    request.send(body == null ? null : body.toString());
  }

  protected String escapeJson(String value) {
    return value.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n")
        .replace("\r", "\\r").replace("\t", "\\t");
  }

  private static native String base64(String text) /*-{
    return $wnd.btoa(unescape(encodeURIComponent(text)));
  }-*/;
}
