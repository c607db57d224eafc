package at.ac.valvorix.commons.thirdparty.oauth;

import android.text.TextUtils;

import app.crypto.SecretCipher;
import e.a.a.a.f.a_2;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A pipe separated encoding of an access token plus an optional extra value, optionally
 * encrypted.
 *
 */
public class EncodedToken {


  private static final Logger log = LoggerFactory.getLogger(EncodedToken.class);

  private final a_2 token;
  private final String  extra;

  public EncodedToken(a_2 token, String extra) {
    this.token = token;
    this.extra = extra;
  }

  public a_2 getToken() {
    return token;
  }

  public String getExtra() {
    return extra;
  }

  /**
   * Joins six token fields with '|' and adds extra as a seventh field only when it is non-empty.
   * No field may contain '|', or decode shifts the pieces. A null field is written as the text
   * "null". Without a cipher the text is returned unencrypted.
   */
  public String encode(SecretCipher secretCipher) {
    StringBuilder encodedBuffer = new StringBuilder();
    String delim = "|";
    encodedBuffer.append(token.b()).append(delim);
    encodedBuffer.append(token.f()).append(delim);
    encodedBuffer.append(token.c()).append(delim);
    encodedBuffer.append(token.d()).append(delim);
    encodedBuffer.append(token.e()).append(delim);
    encodedBuffer.append(token.a());
    if (!TextUtils.isEmpty(extra)) {
      encodedBuffer.append(delim).append(extra);
    }
    String result;
    if (secretCipher != null) {
      result = secretCipher.encryptText(encodedBuffer.toString());
    } else {
      result = encodedBuffer.toString();
    }
    if (secretCipher != null) {
      log.debug("Encoded tokenstore: " + result);
    } else {
      log.debug("Encoded tokenstore without cipher");
    }
    return result;
  }

  /**
   * Needs six or seven pieces. String.split drops empty trailing pieces, so an empty last field
   * leaves too few.
   */
  public static EncodedToken decode(String encodedToken, SecretCipher secretCipher) {
    if (secretCipher != null) {
      encodedToken = secretCipher.decryptText(encodedToken);
    }
    String[] pieces = encodedToken.split("\\|");
    Integer expiration;
    try {
      // The third piece (token.c()) must be an integer; any other text becomes a null expiration.
      expiration = Integer.parseInt(pieces[2]);
    } catch (NumberFormatException e) {
      log.info(
          "Encoded access token does not hold an expire information");
      expiration = null;
    }
    // Only exactly seven pieces carry an extra value; pieces past the seventh are ignored.
    if (pieces.length == 7) {
      a_2 tmpToken = new a_2(pieces[0], pieces[1],expiration,
          pieces[3], pieces[4], pieces[5]);
      return new EncodedToken(tmpToken, pieces[6]);
    }
    a_2 secretToken = new a_2(pieces[0], pieces[1],
        expiration, pieces[3], pieces[4], pieces[5]);
    return new EncodedToken(secretToken, null);

  }
}
