package org.ixnolin.mobile.client.common.network.rest;

import com.google.gwt.user.client.Command;

import java.util.function.Consumer;

/**
 * Receives the answer of a REST call.
 * @param <T> the type of the mapped answer
 */
public interface RestCallback<T> {

  void onFailure(RestMethod restMethod, Throwable caught);

  void onSuccess(RestMethod restMethod, T response);

  /**
   * @param onSuccess receives the mapped answer
   * @param onFailure runs when the call fails
   * @return a callback made of the two
   */
  static <T> RestCallback<T> of(Consumer<T> onSuccess, Command onFailure) {
    return new RestCallback<T>() {
      @Override
      public void onFailure(RestMethod restMethod, Throwable caught) {
        onFailure.execute();
      }

      @Override
      public void onSuccess(RestMethod restMethod, T response) {
        onSuccess.accept(response);
      }
    };
  }
}
