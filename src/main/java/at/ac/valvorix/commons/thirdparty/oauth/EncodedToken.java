/*
 * Packs an OAuth 2.0 access token and an optional extra string into one pipe-separated line,
 * optionally encrypted with SecretCipher, and unpacks it again. For a round trip, encode() and
 * decode() must use the same cipher, or both use none.
 */
package at.ac.valvorix.commons.thirdparty.oauth;

import android.text.TextUtils;

import app.crypto.SecretCipher;
import com.github.scribejava.core.model.OAuth2AccessToken;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A pipe separated encoding of an access token plus an optional extra value, optionally
 * encrypted.
 *
 */
public class EncodedToken {


  private static final Logger log = LoggerFactory.getLogger(EncodedToken.class);

  private final OAuth2AccessToken token;
  private final String  extra;

  public EncodedToken(OAuth2AccessToken token, String extra) {
    this.token = token;
    this.extra = extra;
  }

  public OAuth2AccessToken getToken() {
    return token;
  }

  public String getExtra() {
    return extra;
  }

  /**
   * Fields go in a fixed order that decode() relies on: access token, type, expiry, refresh token,
   * scope, raw response, then extra. Null fields are written as the text null. For example, token
   * abc of type bearer expiring in 3600, with refresh r, scope s, raw response R and extra x,
   * becomes abc|bearer|3600|r|s|R|x. An empty or null extra is left out, which leaves six pieces.
   */
  public String encode(SecretCipher secretCipher) {
    StringBuilder encodedBuffer = new StringBuilder();
    String delim = "|";
    encodedBuffer.append(token.getAccessToken()).append(delim);
    encodedBuffer.append(token.getTokenType()).append(delim);
    encodedBuffer.append(token.getExpiresIn()).append(delim);
    encodedBuffer.append(token.getRefreshToken()).append(delim);
    encodedBuffer.append(token.getScope()).append(delim);
    encodedBuffer.append(token.getRawResponse());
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

  public static EncodedToken decode(String encodedToken, SecretCipher secretCipher) {
    if (secretCipher != null) {
      encodedToken = secretCipher.decryptText(encodedToken);
    }
    // No field may itself contain a pipe, or the pieces shift. A null expiry, written as the text
    // null, fails to parse below and comes back as a null expiration.
    String[] pieces = encodedToken.split("\\|");
    Integer expiration;
    try {
      // The third piece (token.getExpiresIn()) must be an integer; any other text becomes a null expiration.
      expiration = Integer.parseInt(pieces[2]);
    } catch (NumberFormatException e) {
      log.info(
          "Encoded access token does not hold an expire information");
      expiration = null;
    }
    // Seven pieces means an extra value was encoded. Six pieces gives a null extra, so an empty
    // extra before encoding also comes back as null.
    if (pieces.length == 7) {
      OAuth2AccessToken tmpToken = new OAuth2AccessToken(pieces[0], pieces[1],expiration,
          pieces[3], pieces[4], pieces[5]);
      return new EncodedToken(tmpToken, pieces[6]);
    }
    OAuth2AccessToken secretToken = new OAuth2AccessToken(pieces[0], pieces[1],
        expiration, pieces[3], pieces[4], pieces[5]);
    return new EncodedToken(secretToken, null);

  }
}
