/*
 * Defines the OTR OAuth 2 API for scribejava: the token and authorization endpoints, a token
 * extractor, and the service class that builds requests. ServiceBuilder.build calls createService,
 * which returns an OtrOAuthConnector; that connector adds the x-api-key header to access-token and
 * refresh requests once setApiKey has supplied the key. The extractor reads the standard token
 * JSON, then overrides the expiry with a custom field and adds the granted scope. A single shared
 * instance comes from a lazy holder, and withGrantType writes the grant type onto that one
 * instance, so every caller sees the last value set.
 */
package at.ac.valvorix.commons.thirdparty.otr;

import android.text.TextUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * OAuth API definition for OTR.
 * <p/>
 * Requests carry the API key in the custom request header "x-api-key".
 */
public class OtrOAuthService extends com.github.scribejava.core.builder.api.DefaultApi20 {

    private static final Logger logger = LoggerFactory.getLogger(OtrOAuthService.class);

    public static OtrOAuthService withGrantType(OtrGrantType grantType) {
        OtrOAuthServiceHolder.instance.grantType = grantType;
        return OtrOAuthServiceHolder.instance;
    }

    public enum OtrGrantType {
        IMPLICIT,
        AUTH_CODE,
    }

    private OtrGrantType grantType;

    /**
     * A new extractor is created on each call; it holds no state besides its static patterns.
     */
    @Override
    public com.github.scribejava.core.extractors.TokenExtractor<com.github.scribejava.core.model.OAuth2AccessToken> getAccessTokenExtractor() {
        return new OtrTokenExtractor();
    }

    /**
     * Returning the connector here is what lets OtrReader cast the built service to
     * OtrOAuthConnector.
     */
    @Override
    public com.github.scribejava.core.oauth.OAuth20Service createService(String clientId, String clientSecret, String callback, String scope, OutputStream stream, String authorizationHeaderScheme, String apiSecretParamName, String userAgent, com.github.scribejava.core.httpclient.HttpClientConfig requestBodyWriter, com.github.scribejava.core.httpclient.HttpClient tokenStateHandler) {
        return new OtrOAuthConnector(this, clientId, clientSecret, callback, scope, stream, authorizationHeaderScheme, apiSecretParamName, userAgent, requestBodyWriter, tokenStateHandler);
    }

    @Override
    public String getAccessTokenEndpoint() {
        return "https://api.onetouchreveal.co.uk/oauth2-api/oauth2/token";
    }

    @Override
    protected String getAuthorizationBaseUrl() {
        return "https://api.onetouchreveal.co.uk/oauth2-api/oauth2/auth";
    }

    /**
     * Attempts to parse an access token from an OAuth compliant API response
     */
    private static class OtrTokenExtractor extends com.github.scribejava.core.extractors.OAuth2AccessTokenJsonExtractor {

        /** OTR uses a custom "access_token_expires" field. */
        private static final Pattern expiresPattern = Pattern.compile("\"access_token_expires\"\\s*:\\s*\"?(\\d*?)\"?\\D");

        /** Matches the granted scopes. */
        private static final Pattern scopePattern = Pattern.compile("\"scope\"\\s*:\\s*\"([\\w\\s:]*?)\"");

        /**
         * The override only runs when the access token is non-empty; otherwise the base token is
         * returned unchanged. Example: a body with "access_token_expires":"3600" followed by a
         * comma makes expiresPattern capture 3600, which replaces getExpiresIn. If the field is
         * absent the base expiry stays, and a value past int range fails parseInt, is logged, and
         * also keeps the base expiry.
         */
        @Override
        public com.github.scribejava.core.model.OAuth2AccessToken extract(com.github.scribejava.core.model.Response response) throws IOException, com.github.scribejava.core.exceptions.OAuthException {
            // read the custom expiry and the scope from the raw response
            com.github.scribejava.core.model.OAuth2AccessToken baseToken = super.extract(response);
            String rawResponse = response.getBody();
            Integer expiry = baseToken.getExpiresIn();
            if (!TextUtils.isEmpty(baseToken.getAccessToken())) {
                // With required set to false, a field that does not match yields null rather than
                // an exception, so the scope in the new token can be null.
                String scopes = com.github.scribejava.core.extractors.OAuth2AccessTokenJsonExtractor.extractParameter(rawResponse, scopePattern, false);
                String strExpiry = com.github.scribejava.core.extractors.OAuth2AccessTokenJsonExtractor.extractParameter(rawResponse, expiresPattern, false);
                if (strExpiry != null) {
                    try {
                        expiry = Integer.parseInt(strExpiry);
                    } catch (NumberFormatException nfe) {
                        logger.error("Ignoring invalid custom expires in for token: {}", strExpiry);
                    }
                }
                // The new token keeps the same access token, type, refresh token and raw response,
                // changing only the expiry and scopes.
                baseToken = new com.github.scribejava.core.model.OAuth2AccessToken(
                        baseToken.getAccessToken(), baseToken.getTokenType(), expiry, baseToken.getRefreshToken(), scopes, baseToken.getRawResponse());
            }
            return baseToken;

        }
    }

    /**
     * An API connector for the OTR API.
     */
    protected static final class OtrOAuthConnector extends com.github.scribejava.core.oauth.OAuth20Service {

        private static final Logger logger = LoggerFactory.getLogger(OtrOAuthConnector.class);

        public OtrOAuthConnector(com.github.scribejava.core.builder.api.DefaultApi20 api, String clientId, String clientSecret, String callback, String scope, OutputStream stream, String authorizationHeaderScheme, String apiSecretParamName, String userAgent, com.github.scribejava.core.httpclient.HttpClientConfig requestBodyWriter, com.github.scribejava.core.httpclient.HttpClient tokenStateHandler) {
            super(api, clientId, clientSecret, callback, scope, authorizationHeaderScheme, apiSecretParamName, userAgent, requestBodyWriter, tokenStateHandler);
            logger.debug("OTROAuthService: constructor");
        }

        /** The API key for app-level authorization of requests. */
        private String apiKey;

        @Override
        protected com.github.scribejava.core.model.OAuthRequest createRefreshTokenRequest(String url) {
            com.github.scribejava.core.model.OAuthRequest req = super.createRefreshTokenRequest(url);
            req.addHeader("x-api-key", apiKey);
            return req;
        }

        /**
         * Code exchange requests carry both the API key header and a redirect_uri set to the
         * configured callback.
         */
        @Override
        protected com.github.scribejava.core.model.OAuthRequest createAccessTokenRequest(String url) {
            com.github.scribejava.core.model.OAuthRequest req = super.createAccessTokenRequest(url);
            req.addHeader("x-api-key", apiKey);
            // the code exchange request also carries the redirect_uri
            req.addParameter("redirect_uri", getCallback());
            return req;
        }

        public void setApiKey(String apiKey) {
            this.apiKey = apiKey;
        }
    }

    /** Holds the singleton OtrOAuthService instance. */
    private static class OtrOAuthServiceHolder {
        private static final OtrOAuthService instance = new OtrOAuthService();
    }

}
