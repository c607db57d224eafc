package at.ac.valvorix.commons.thirdparty.withings;

import android.text.TextUtils;

import at.ac.valvorix.commons.thirdparty.ThirdPartyService;

import java.io.IOException;
import java.io.OutputStream;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link e.a.a.a.a.a.b_2} implementation to authorize an app against
 * the Withings API.
 * <p/>
 *
 */
public class WithingsOAuthApi extends e.a.a.a.a.a.b_2 {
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
    public String a() {
        LOGGER.debug("getAccessTokenEndpoint: {}", TOKEN_URL);
        // This is the token endpoint used both for the code exchange and for the refresh.
        return TOKEN_URL;
    }

    @Override
    public e.a.a.a.c.b_2<e.a.a.a.f.a_2> b() {
        // WithingsReader.persistToken casts this result to WithingsUserIdExtractor, so it must
        // keep returning that type.
        return WithingsUserIdExtractor.getInstance();
    }

    @Override
    protected String d() {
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
    public e.a.a.a.g.a_2 a(final String apiKey,
                                                final String apiSecret,
                                                final String callbackUrl,
                                                final String scope,
                                                final OutputStream debugStream,
                                                final String userAgent,
                                                final String httpRequestTimeout,
                                                final String requestTokenValidityTime,
                                                final e.a.a.a.d.c_2 algorithm,
                                                final e.a.a.a.d.b_2 encoding) {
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
    public static final class WithingsUserIdExtractor extends e.a.a.a.c.a_2 {
        /**
         * The quoted form is tried first, then the unquoted one. Both "userid":"12345" and
         * "userid":12345 yield 12345; digits only.
         */
        private static final Pattern QUOTED_USER_ID_PATTERN = Pattern
                .compile("\"userid\":\"([\\d]+)\"");
        private static final Pattern USER_ID_PATTERN = Pattern
                .compile("\"userid\":([\\d]+)");

        /**
         * Held on a process-wide singleton and set only while empty. Once found, later responses
         * never change it.
         */
        private String userId;

        /**
         * Returns instance of auth token extractor
         *
         * @return instance of auth token extractor
         */
        public static e.a.a.a.c.a_2 getInstance() {
            return InstanceHolder.INSTANCE;
        }

        @Override
        public e.a.a.a.f.g_2 a(final e.a.a.a.f.f_2 response) throws IOException, e.a.a.a.b.a_2 {
            // Delegates to a_6 so that both entry points run the userId extraction.
            return a_6(response);
        }

        public String getUserId() {
            return this.userId;
        }

        @Override
        public e.a.a.a.f.a_2 a_6(final e.a.a.a.f.f_2 response) throws IOException {

            final e.a.a.a.f.a_2 token = super.a_6(response);

            // The userId is looked up only when the extracted token's b() value is non-empty.
            if (!TextUtils.isEmpty(token.b())) {
                if(this.userId == null || this.userId.length() == 0) {
                    this.userId = a(response.a(), QUOTED_USER_ID_PATTERN, false);
                }

                if(this.userId == null || this.userId.length() == 0){
                    this.userId = a(response.a(), USER_ID_PATTERN, false);
                }



                LOGGER.debug("extract userId: {}", this.userId);

            }

            return token;
        }

        private static class InstanceHolder {
            private static final e.a.a.a.c.a_2 INSTANCE = new WithingsUserIdExtractor();
        }
    }

    /**
     * OAuth service for public Withings authorization api
     * <p/>
     * Signs bearer token additionally by parameter
     */
    private static final class WithingsOAuthService extends e.a.a.a.g.a_2 {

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
        public WithingsOAuthService(final e.a.a.a.a.a.b_2 api,
                                    final String apiKey,
                                    final String apiSecret,
                                    final String callback,
                                    final String scope,
                                    final OutputStream debugStream,
                                    final String userAgent,
                                    final String httpRequestTimeout,
                                    final String requestTokenValidityTime,
                                    final e.a.a.a.d.c_2 algorithm,
                                    final e.a.a.a.d.b_2 encoding) {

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
        public void a(final e.a.a.a.f.a_2 token, final e.a.a.a.f.c_2 request) {
            // The superclass handling runs first; then an access_token parameter with token.b() is
            // added to the same request.
            super.a(token, request);
            LOGGER.debug("Additionally adding auth token to request parameter");
            request.d("access_token", token.b());
        }

        @Override
        protected e.a.a.a.f.c_2 b(String grantType) {
            // Adds client_id and client_secret parameters to the request built by super.b.
            e.a.a.a.f.c_2 request = super.b(grantType);
            request.a("client_id", h());
            request.a("client_secret", i());
            return request;
        }

        @Override
        protected e.a.a.a.f.c_2 c(String refreshToken) {
            // Adds client_id and client_secret parameters to the refresh request built by super.c.
            e.a.a.a.f.c_2 request = super.c(refreshToken);
            request.a("client_id", h());
            request.a("client_secret", i());
            return request;
        }
    }


    private static class InstanceHolder {
        private static final WithingsOAuthApi INSTANCE = new WithingsOAuthApi();
    }


}
