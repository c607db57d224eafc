package at.ac.valvorix.commons.thirdparty.withings;

import android.text.TextUtils;

import at.ac.valvorix.commons.thirdparty.ThirdPartyService;

import java.io.IOException;
import java.io.OutputStream;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link com.github.scribejava.core.builder.api.DefaultApi20} implementation to authorize an app against
 * the Withings API.
 * <p/>
 *
 */
public class WithingsOAuthApi extends com.github.scribejava.core.builder.api.DefaultApi20 {
    private static final Logger LOGGER = LoggerFactory.getLogger(WithingsOAuthApi.class);

    /**
     * BASE_URL is read once when the class initialises, to build the two final URLs. Reassigning
     * it later does not change them.
     */
    private static String BASE_URL = "https://account.withings.com/";

    private static final String AUTHORIZE_URL = BASE_URL + "oauth2_user/authorize2";
    private static final String TOKEN_URL = BASE_URL + "oauth2/token";
    private ThirdPartyService.GrantType authType;

    @Override
    public String getAccessTokenEndpoint() {
        LOGGER.debug("getAccessTokenEndpoint: {}", TOKEN_URL);
        // This is the token endpoint used both for the code exchange and for the refresh.
        return TOKEN_URL;
    }

    @Override
    public com.github.scribejava.core.extractors.TokenExtractor<com.github.scribejava.core.model.OAuth2AccessToken> getAccessTokenExtractor() {
        // WithingsReader.persistToken casts this result to WithingsUserIdExtractor, so it must
        // keep returning that type.
        return WithingsUserIdExtractor.getInstance();
    }

    @Override
    protected String getAuthorizationBaseUrl() {
        return AUTHORIZE_URL;
    }

    /**
     * Only the lazy InstanceHolder creates an instance, so all callers share one object. JVM class
     * initialisation makes that creation thread-safe.
     */
    private WithingsOAuthApi() {
    }


    /**
     * Sets the grant type of the Withings OAuth flow
     *
     * @param authType determines the Withings OAuth flow
     * @return the Withings OAuth API instance
     */
    public static WithingsOAuthApi withAuthType(ThirdPartyService.GrantType authType) {
        // This changes the shared instance, so the last caller's grant type applies to every user
        // of it.
        InstanceHolder.INSTANCE.authType = authType;
        return InstanceHolder.INSTANCE;
    }

    @Override
    public com.github.scribejava.core.oauth.OAuth20Service createService(final String apiKey,
                                                final String apiSecret,
                                                final String callbackUrl,
                                                final String scope,
                                                final OutputStream debugStream,
                                                final String userAgent,
                                                final String httpRequestTimeout,
                                                final String requestTokenValidityTime,
                                                final com.github.scribejava.core.httpclient.HttpClientConfig algorithm,
                                                final com.github.scribejava.core.httpclient.HttpClient encoding) {
        // Every service built here receives this same shared api instance.
        return new WithingsOAuthService(this, apiKey, apiSecret, callbackUrl, scope, debugStream,
                userAgent, httpRequestTimeout, requestTokenValidityTime,
                algorithm, encoding);
    }


    /**
     * Extractor for userid of withings OAuth protocol.
     * <p/>
     * Extracts userid (quoted or unquoted) from OAuth response
     */
    public static final class WithingsUserIdExtractor extends com.github.scribejava.core.extractors.OAuth2AccessTokenJsonExtractor {
        /**
         * The quoted form is tried first, then the unquoted one. Both "userid":"12345" and
         * "userid":12345 yield 12345; digits only.
         */
        private static final Pattern QUOTED_USER_ID_PATTERN = Pattern
                .compile("\"userid\":\"([\\d]+)\"");
        private static final Pattern USER_ID_PATTERN = Pattern
                .compile("\"userid\":([\\d]+)");

        /**
         * Held on a process-wide singleton and replaced whenever a response carries a userid.
         */
        private String userId;

        /**
         * Returns instance of auth token extractor
         *
         * @return instance of auth token extractor
         */
        public static com.github.scribejava.core.extractors.OAuth2AccessTokenJsonExtractor getInstance() {
            return InstanceHolder.INSTANCE;
        }

        public String getUserId() {
            return this.userId;
        }

        @Override
        public com.github.scribejava.core.model.OAuth2AccessToken extract(final com.github.scribejava.core.model.Response response) throws IOException {

            final com.github.scribejava.core.model.OAuth2AccessToken token = super.extract(response);

            // The userId is looked up only when the extracted token's access token is non-empty.
            if (!TextUtils.isEmpty(token.getAccessToken())) {
                String extractedUserId = extractParameter(response.getBody(), QUOTED_USER_ID_PATTERN, false);

                if(extractedUserId == null || extractedUserId.length() == 0){
                    extractedUserId = extractParameter(response.getBody(), USER_ID_PATTERN, false);
                }

                if(!TextUtils.isEmpty(extractedUserId)) {
                    this.userId = extractedUserId;
                }



                LOGGER.debug("extract userId: {}", this.userId);

            }

            return token;
        }

        private static class InstanceHolder {
            private static final com.github.scribejava.core.extractors.OAuth2AccessTokenJsonExtractor INSTANCE = new WithingsUserIdExtractor();
        }
    }

    /**
     * OAuth service for public Withings authorization api
     * <p/>
     * Signs bearer token additionally by parameter
     */
    private static final class WithingsOAuthService extends com.github.scribejava.core.oauth.OAuth20Service {

        /**
         * Default constructor
         *
         * @param api       OAuth api information
         * @param apiKey    The api key or consumer key
         * @param apiSecret The api secret
         * @param callback  OAuth callback url, null if not present
         * @param scope     OAuth scope
         * @param debugStream Stream to print debug information to, or null
         */
        public WithingsOAuthService(final com.github.scribejava.core.builder.api.DefaultApi20 api,
                                    final String apiKey,
                                    final String apiSecret,
                                    final String callback,
                                    final String scope,
                                    final OutputStream debugStream,
                                    final String userAgent,
                                    final String httpRequestTimeout,
                                    final String requestTokenValidityTime,
                                    final com.github.scribejava.core.httpclient.HttpClientConfig algorithm,
                                    final com.github.scribejava.core.httpclient.HttpClient encoding) {

            super(api, apiKey, apiSecret, callback, scope, userAgent, httpRequestTimeout,
                    requestTokenValidityTime, algorithm, encoding);
            LOGGER.debug("WithingsOAuthService: constructor");
        }

        /**
         * Signs an access token by adding it as a parameter to the url
         *
         * @param token   auth token to add to request
         * @param request Request which is used to send HTTP requests to the OAuth service
         */
        @Override
        public void signRequest(final com.github.scribejava.core.model.OAuth2AccessToken token, final com.github.scribejava.core.model.OAuthRequest request) {
            // The superclass handling runs first; then an access_token parameter with the access token is
            // added to the same request.
            super.signRequest(token, request);
            LOGGER.debug("Additionally adding auth token to request parameter");
            request.addQuerystringParameter("access_token", token.getAccessToken());
        }

        @Override
        protected com.github.scribejava.core.model.OAuthRequest createAccessTokenRequest(String grantType) {
            // Adds client_id and client_secret parameters to the request built by super.createAccessTokenRequest.
            com.github.scribejava.core.model.OAuthRequest request = super.createAccessTokenRequest(grantType);
            request.addParameter("client_id", getApiKey());
            request.addParameter("client_secret", getApiSecret());
            return request;
        }

        @Override
        protected com.github.scribejava.core.model.OAuthRequest createRefreshTokenRequest(String refreshToken) {
            // Adds client_id and client_secret parameters to the refresh request built by super.createRefreshTokenRequest.
            com.github.scribejava.core.model.OAuthRequest request = super.createRefreshTokenRequest(refreshToken);
            request.addParameter("client_id", getApiKey());
            request.addParameter("client_secret", getApiSecret());
            return request;
        }
    }


    private static class InstanceHolder {
        private static final WithingsOAuthApi INSTANCE = new WithingsOAuthApi();
    }


}
