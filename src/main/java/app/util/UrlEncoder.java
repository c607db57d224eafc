package app.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import app.exceptions.ApiException;

public abstract class UrlEncoder {

  /**
   * URL-encodes a string. As opposite to {@code java.net.URLEncoder.encode}, this method will give the URL-encoded text
   * so that the white spaces will be replaced <b>with %20</b>, {@code *} will be replaced with %2A and {@code ~} will
   * be kept as is.
   *
   * @param s the string to be URL-encoded
   * @return the encoded string
   */
  public static String encode(String s) {
    // A null input fails with IllegalArgumentException instead of NullPointerException.
    Preconditions.checkNotNull(s, "Cannot encode null object");
    String encoded;
    try {
      encoded = URLEncoder.encode(s, "UTF-8");
    }
    catch (UnsupportedEncodingException e) {
      // Every Java platform must support UTF-8, so this path is not expected to run.
      throw new ApiException("Charset not found while encoding string: " + "UTF-8", e);
    }
    // The order of the map is not fixed, but no replacement can produce another one's target, so
    // the order does not matter.
    for (Map.Entry<String, String> replacementEntry : REPLACEMENTS.entrySet()) {
      encoded = replaceLiteral(encoded, replacementEntry.getKey(), replacementEntry.getValue());
    }
    return encoded;
  }

  /**
   * Replaces a literal match of {@code target} inside {@code s} with {@code replacement}.
   *
   * @param s           the string where the replacement will occur
   * @param target      the value that will be replaced
   * @param replacement the target replacement
   * @return a new string with the replacements in place
   */
  private static String replaceLiteral(String s, String target, String replacement) {
    // Quoting is required because "*" and "+" are regex metacharacters. None of the replacement
    // values contain "$" or "\", so they need no escaping.
    return s.replaceAll(Pattern.quote(target), replacement);
  }

  /**
   * Holds the replacements for the URL encoding.
   */
  private static final Map<String, String> REPLACEMENTS;

  static {
    Map<String, String> replacements = new HashMap<String, String>();
    replacements.put("*", "%2A");
    // URLEncoder turns a space into "+" and a literal "+" into "%2B", so only spaces become "%20".
    replacements.put("+", "%20");
    // URLEncoder escapes "~", so this restores it.
    replacements.put("%7E", "~");
    REPLACEMENTS = Collections.unmodifiableMap(replacements);
  }

}
