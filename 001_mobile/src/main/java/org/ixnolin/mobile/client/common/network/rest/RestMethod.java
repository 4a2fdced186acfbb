package org.ixnolin.mobile.client.common.network.rest;

/**
 * A REST call: what was requested and what came back.
 */
public class RestMethod {

  public final String method;
  public final String url;
  public final int status;
  public final String responseText;

  public RestMethod(String method, String url, int status, String responseText) {
    this.method = method;
    this.url = url;
    this.status = status;
    this.responseText = responseText;
  }
}
