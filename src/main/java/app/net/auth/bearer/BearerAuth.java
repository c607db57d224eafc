package app.net.auth.bearer;

import app.http.HttpRequest;

/**
 * Auth header value generator
 */
public interface BearerAuth {

  /**
   * Adds an Authorization header carrying the given token to the request.
   */
  void apply(String token, HttpRequest request);
}
