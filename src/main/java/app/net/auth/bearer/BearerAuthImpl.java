/*
 * Adds an Authorization header of the form "Bearer <token>" to a request, using one shared
 * instance that a nested holder class creates on the first getInstance call.
 */
package app.net.auth.bearer;

import app.http.HttpRequest;

/**
 * Adds a bearer token authorization header to a request.
 */
public class BearerAuthImpl implements BearerAuth {

  protected BearerAuthImpl() {

  }

  public static BearerAuthImpl getInstance() {
    return BearerHolder.INSTANCE;
  }

  private static class BearerHolder {
    private static final BearerAuthImpl INSTANCE = new BearerAuthImpl();
  }

  @Override
  public void apply(String token, HttpRequest request) {
    // The token is inserted as given, so a null token yields the text "Bearer null".
    String bearerString = String.format("Bearer %s", token);
    request.addHeader("Authorization", bearerString);
  }
}
