package app.net.request;

import app.codec.Base64;

import java.security.SecureRandom;

public class TokenGenerator {

  /**
   * A single SecureRandom is shared by all instances.
   */
  private static final SecureRandom random = new SecureRandom();
  private static final Base64.Encoder encoder = Base64.encoderFactory().createEncoder();

  /**
   * The length of the token.
   */
  private final int length;

  /**
   * Creates a {@code TokenGenerator} with the provided token {@code length}.
   *
   * @param length the token length
   */
  public TokenGenerator(int length) {
    // The length is not checked, so zero or negative values are stored as given.
    this.length = length;
  }

  /**
   * Creates a {@code TokenGenerator} with a default token length.
   */
  public TokenGenerator() {
    // The default token length is 32.
    this(32);
  }
}
