/*
 * Splits a JSON object of OAuth client settings into four known values (client id, secret, scope
 * and callback URL) plus a map of every other key. It also writes them back into one JSON string
 * for storage. ThirdPartyService.persistOAuthData() stores that string, and OAuthLoader rebuilds
 * an instance from it.
 */
package at.ac.valvorix.commons.thirdparty.oauth;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds the OAuth client data of a service plus any further parameters.
 *
 *
 */
public class OAuthData {

  private static final Logger log = LoggerFactory.getLogger(OAuthData.class);

  private final String clientId;
  private final String clientSecret;
  private final String callbackUrl;
  private final String scope;
  private final HashMap<String, String> params;


  /**
   * Each known key fills its field, and every other key goes into params as text via optString, so
   * numbers or nested objects become their string form. A known key that is absent from the JSON
   * leaves its field null.
   */
  public OAuthData(JSONObject oauthJson) {

    log.debug("Creating OAuth data");
    Iterator<String> iter = oauthJson.keys();
    String tempClientId = null;
    String tempClientSecret = null;
    String tempCallbackUrl = null;
    String tempScope = null;

    params = new HashMap<String, String>();
    while (iter.hasNext()) {
      String entry = iter.next();
      switch (entry) {
        case "client_id":
          tempClientId = oauthJson.optString("client_id");
          break;
        case "client_secret":
          tempClientSecret = oauthJson.optString("client_secret");
          break;
        case "scope":
          tempScope = oauthJson.optString("scope");
          break;
        case "oauth_callback":
          tempCallbackUrl = oauthJson.optString("oauth_callback");
          break;
        default:
          params.put(entry, oauthJson.optString(entry));
          break;
      }
    }
    clientId = tempClientId;
    clientSecret = tempClientSecret;
    callbackUrl = tempCallbackUrl;
    scope = tempScope;
  }


  public String getCallbackUrl() {
    return callbackUrl;
  }

  public String getClientId() {
    return clientId;
  }

  public String getScope() {
    return scope;
  }

  public String getClientSecret() {
    return clientSecret;
  }


  /**
   * The params map never holds the four known keys, so the loop cannot overwrite them. A null
   * field is written as the text null and, when parsed again, comes back as that string rather
   * than as null. Returns null if building the JSON fails.
   */
  public String toJsonString() {
    JSONObject result = null;
    try {
      // missing values are stored as the text "null"
      result = new JSONObject();
      result.put("client_id", String.valueOf(clientId));
      result.put("client_secret", String.valueOf(clientSecret));
      result.put("scope", String.valueOf(scope));
      result.put("oauth_callback", String.valueOf(callbackUrl));
      for (Map.Entry<String, String> entry : params.entrySet()) {
        result.put(entry.getKey(), entry.getValue());
      }
      return result.toString();
    } catch (JSONException e) {
      log.error("Couldn't transform the OAuthData to JSON " + e);
    }
    return null;
  }


  @Override
  public String toString() {
    return super.toString();
  }

  /**
   * Returns null for an absent key, and also for any of the four known keys, since those are not
   * kept in params.
   */
  public String getParam(String paramName) {
    return params.get(paramName);
  }

  public static final class OAuthDataException extends Exception {
    public OAuthDataException(String message) {
      super(message);
    }
  }
}
