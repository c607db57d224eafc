package app.net.auth.basic;

import app.http.HttpRequest;

/**
 * Auth header value generator
 */
public interface BasicAuth {

  /**
   * Adds a Basic Authorization header built from the user name and password.
   */
  void apply(HttpRequest request, String userName, String userPassword);
}
