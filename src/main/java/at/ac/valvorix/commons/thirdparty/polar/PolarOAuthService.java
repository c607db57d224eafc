/*
 * Provides the scribejava API definition for Polar OAuth 2.0: the authorization and token
 * endpoints, a service whose token request body is rebuilt, and a JSON token extractor. The
 * extractor also captures the Polar user id. The API object and the extractor are each
 * process-wide singletons created lazily through holder classes. The user id stored by the
 * extractor is later read by PolarUserRegistrationTask.
 */
package at.ac.valvorix.commons.thirdparty.polar;

import android.text.TextUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PolarOAuthService
        extends com.github.scribejava.core.builder.api.DefaultApi20 {
    private static final Logger LOG = LoggerFactory.getLogger(PolarOAuthService.class);
    /**
     * Sets the grant type on the single shared instance, so every caller sees the most recent
     * value.
     */
    public static PolarOAuthService withGrantType(GrantType grantType) {
        InstanceHolder.INSTANCE.grantType = grantType;
        return InstanceHolder.INSTANCE;
    }
    // Lazy initialization
    private static class InstanceHolder {

        /**
         * The holder class is loaded on first access, which gives thread-safe lazy creation
         * without locking.
         */
        private static final PolarOAuthService INSTANCE = new PolarOAuthService();
    }
    private GrantType grantType;

    public enum GrantType {
        AUTH_CODE
    }

    @Override
    public com.github.scribejava.core.extractors.TokenExtractor<com.github.scribejava.core.model.OAuth2AccessToken> getAccessTokenExtractor() {
        // The same extractor instance is returned every time, so its userId field reflects the
        // most recent token response.
        return PolarAccessTokenParser.getInstance();
    }

    // must return a custom request and handle the grant type
    @Override
    public com.github.scribejava.core.oauth.OAuth20Service createService(String apiKey, String apiSecret, String callback, String defaultScope, OutputStream debugStream, String state, String responseType, String userAgent, com.github.scribejava.core.httpclient.HttpClientConfig httpClientConfig, com.github.scribejava.core.httpclient.HttpClient httpClient) {
        // The debugStream argument is not passed on to the superclass constructor.
        return new PolarOAuthRequest(this, apiKey, apiSecret, callback, defaultScope, debugStream, state, responseType, userAgent, httpClientConfig, httpClient);
    }

    @Override
    public String getAccessTokenEndpoint() {
        return "https://polarremote.com/v2/oauth2/token";
    }

    @Override
    protected String getAuthorizationBaseUrl() {
        return "https://flow.polar.com/oauth2/authorization";
    }

    /**
     * Polar's token request is based on an authentication grant,
     * which needs to append the grant_type to the default RequestBody
     */
    private static final class PolarOAuthRequest extends com.github.scribejava.core.oauth.OAuth20Service {

        public PolarOAuthRequest(com.github.scribejava.core.builder.api.DefaultApi20 api, String key,
                                 String secret, String authorizationUrl, String defaultScope,
                                 OutputStream outStream, String state, String responseType,
                                 String userAgent, com.github.scribejava.core.httpclient.HttpClientConfig httpClientConfig,
                                 com.github.scribejava.core.httpclient.HttpClient httpClient) {
            super(api, key, secret, authorizationUrl, defaultScope, state, responseType, userAgent, httpClientConfig, httpClient);

            LOG.debug("PolarOAuthService: constructor");
        }

        @Override
        protected com.github.scribejava.core.model.OAuthRequest createAccessTokenRequest(String code) {
            // Rebuilds the request body to contain only grant_type, code and redirect_uri, in that
            // order. Any other parameters the superclass added are dropped. For example, a body
            // with client_id, code=abc, grant_type=authorization_code and redirect_uri=x becomes
            // grant_type=authorization_code, code=abc, redirect_uri=x.
            com.github.scribejava.core.model.OAuthRequest request = super.createAccessTokenRequest(code);
            com.github.scribejava.core.model.ParameterList body = request.getBodyParams();
            String key = null;
            // If the body has no code parameter, the code argument is used. grant_type and
            // redirect_uri stay null when absent.
            String auth = code;
            String red = null;
            List<com.github.scribejava.core.model.Parameter> params = body.getParams();
            for (com.github.scribejava.core.model.Parameter param : params) {
                String name = param.getKey();
                String value = param.getValue();
                if ("code".equals(name)) auth = value;
                if ("grant_type".equals(name)) key = value;
                if ("redirect_uri".equals(name)) red = value;
            }
            // The body is emptied here and then refilled in a fixed order, so the original
            // parameters do not appear twice.
            params.clear();

            body.add("grant_type", key);
            body.add("code", auth);
            body.add("redirect_uri", red);
            // The headers declare the body as form-encoded and request a JSON response.
            request.getHeaders().put("Content-Type", "application/x-www-form-urlencoded");
            request.getHeaders().put("Accept", "application/json;charset=UTF-8");
            return request;
        }
    }

    public static final class PolarAccessTokenParser
            extends com.github.scribejava.core.extractors.OAuth2AccessTokenJsonExtractor {
        /**
         * Captures an unquoted run of word characters after the x_user_id key. For example,
         * "x_user_id":12345 yields 12345, while a quoted string value would not match.
         */
        private static final Pattern USER_ID_PATTERN = Pattern.compile("\"x_user_id\":([\\d\\w]+)");

        public static com.github.scribejava.core.extractors.OAuth2AccessTokenJsonExtractor getInstance() {
            // Lazy initialization
            return InstanceHolder.INSTANCE;
        }

        private static class InstanceHolder {

            private static final com.github.scribejava.core.extractors.OAuth2AccessTokenJsonExtractor INSTANCE = new PolarAccessTokenParser();
        }

        /**
         * The userId is shared through the singleton and overwritten by each successful
         * extraction, so concurrent token exchanges can see each other's id.
         */
        private String userId;

        // This gets the user id, necessary to register
        // the newly found user at the Polar API
        public String getUserId() {
            return userId;
        }

        @Override
        public com.github.scribejava.core.model.OAuth2AccessToken extract(com.github.scribejava.core.model.Response response) throws IOException {

            com.github.scribejava.core.model.OAuth2AccessToken token = super.extract(response);
            // Only a response whose access token is non-empty replaces userId. Otherwise the previous id
            // stays.
            if (!TextUtils.isEmpty(token.getAccessToken())) {
                // With required set to false, a body without x_user_id does not cause an
                // exception.
                userId = com.github.scribejava.core.extractors.OAuth2AccessTokenJsonExtractor.extractParameter(response.getBody(), USER_ID_PATTERN, false);
                LOG.debug("extract userId: {}", userId);
                // Builds a new token carrying the same fields, including the raw response.
                token = new com.github.scribejava.core.model.OAuth2AccessToken(token.getAccessToken(), token.getTokenType(), token.getExpiresIn(),
                        token.getRefreshToken(), token.getScope(), token.getRawResponse());
            }
            return token;
        }
    }
}
