package app.net.auth.basic;

import app.codec.Base64;
import app.http.HttpRequest;

import java.nio.charset.Charset;

/**
 * Generates the basic auth header value.
 */
public class BasicAuthImpl implements BasicAuth {

  /**
   * Holds the encoder.
   */
  private Base64.Encoder encoder;

  /**
   * Prevents direct instantiation. Use {@link BasicAuthImpl#getInstance()} instead.
   */
  protected BasicAuthImpl() {
    // One encoder is created per instance and reused by every call to apply.
    this.encoder = Base64.encoder();
  }

  /**
   * Gets the singleton instance of this class.
   *
   * @return the BasicAuthImpl instance
   */
  public static BasicAuthImpl getInstance() {
    return BasicHolder.INSTANCE;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void apply(HttpRequest request, String userName, String userPassword) {
    // If either value is null, no header is added and the request is left unchanged.
    if (userName == null || userPassword == null) {
      return;
    }
    // The name and password are joined with a colon, e.g. "user" and "pass" become "user:pass".
    String credentials = String.format("%s:%s", userName, userPassword);
    // Encoding to UTF-8 bytes gives the same result for non-ASCII credentials whatever the
    // platform's default charset is.
    String base64Credentials = encoder.encodeToString(credentials.getBytes(Charset.forName("UTF-8")));
    String basicString = String.format("Basic %s", base64Credentials);
    request.addHeader("Authorization", basicString);
  }

  /**
   * Lazy BasicAuth singleton.
   */
  private static class BasicHolder {

    private static final BasicAuthImpl INSTANCE = new BasicAuthImpl();
  }
}
