/*
 * Configures scribejava's OAuth 2.0 client for Fitbit: it supplies the authorize and token
 * endpoints, rewrites the authorization URL for the implicit grant, and installs a token extractor
 * that adds Fitbit's scope and user id to each parsed token. The API and the extractor are each a
 * lazily created singleton held in a holder class. As a result, the flow set through withFlow and
 * the user id last extracted are shared by every caller. withFlow must run before
 * getAuthorizationUrl, which switches on the stored flow.
 */
package at.ac.valvorix.commons.thirdparty.fitbit;

import android.text.TextUtils;

import java.io.IOException;
import java.util.Map;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FitbitOAuthApi extends com.github.scribejava.core.builder.api.DefaultApi20 {
    private static final Logger logger = LoggerFactory.getLogger(FitbitOAuthApi.class);

    public enum OAuthFlow {
        IMPLICIT,
        AUTH_CODE
    }

    /**
     * Null until withFlow is first called, and a switch on a null enum throws
     * NullPointerException.
     */
    private OAuthFlow flow;

    private static class ApiHolder {
        static final FitbitOAuthApi INSTANCE = new FitbitOAuthApi();
    }

    /**
     * Sets the flow on the single shared instance and returns it, so a later call with another
     * flow also changes the URL built for earlier callers.
     */
    public static FitbitOAuthApi withFlow(OAuthFlow flow) {
        ApiHolder.INSTANCE.flow = flow;
        return ApiHolder.INSTANCE;
    }

    @Override
    public com.github.scribejava.core.extractors.TokenExtractor<com.github.scribejava.core.model.OAuth2AccessToken> getAccessTokenExtractor() {
        return FitbitTokenExtractor.getInstance();
    }

    @Override
    public String getAuthorizationUrl(String apiKey, String apiSecret, String callback,
                          String scope, String state, Map<String, String> additionalParams) {
        String authUrl = super.getAuthorizationUrl(apiKey, apiSecret, callback,
                scope, state, additionalParams);
        switch (flow) {
            case AUTH_CODE :
                logger.debug("Authorization code flow");
                break;
            case IMPLICIT :
                logger.debug("implicit grant flow");
                // The superclass URL requests a code, so for example
                // ...response_type=code&client_id=... becomes
                // ...response_type=token&client_id=..., which asks Fitbit to return the token
                // directly in the redirect.
                authUrl = authUrl.replace("response_type=code", "response_type=token");
                break;
        }
        return authUrl;
    }


    @Override
    public String getAccessTokenEndpoint() {
        return "https://api.fitbit.com/oauth2/token";
    }

    @Override
    protected String getAuthorizationBaseUrl() {
        return "https://www.fitbit.com/oauth2/authorize";
    }

    public static final class FitbitTokenExtractor extends com.github.scribejava.core.extractors.OAuth2AccessTokenJsonExtractor {

        /**
         * Written by each extract that finds an access token on the shared extractor, so getUserId
         * returns the user id of the most recently parsed token response.
         */
        private String userId;
        private static final Pattern SCOPE_PATTERN =
                Pattern.compile("\"scope\"\\s*:\\s*\"([\\w\\s]*?)\"");
        private static final Pattern USER_ID_PATTERN =
                Pattern.compile("\"user_id\"\\s*:\\s*\"(\\S*?)\"");

        private static class ExtractorHolder {
            private static final com.github.scribejava.core.extractors.OAuth2AccessTokenJsonExtractor INSTANCE = new FitbitTokenExtractor();
        }

        public static com.github.scribejava.core.extractors.OAuth2AccessTokenJsonExtractor getInstance() {
            return ExtractorHolder.INSTANCE;
        }

        public String getUserId() {
            return userId;
        }

        @Override
        public com.github.scribejava.core.model.OAuth2AccessToken extract(com.github.scribejava.core.model.Response response)
                throws IOException {
            com.github.scribejava.core.model.OAuth2AccessToken token = super.extract(response);

            // if we have a proper response, enrich token with fitbit-specific
            // data
            if (!TextUtils.isEmpty(token.getAccessToken())) {
                String scope = com.github.scribejava.core.extractors.OAuth2AccessTokenJsonExtractor.extractParameter(response.getBody(),
                        SCOPE_PATTERN,
                        false);
                userId = com.github.scribejava.core.extractors.OAuth2AccessTokenJsonExtractor.extractParameter(response.getBody(),
                        USER_ID_PATTERN,
                        false);
                // The token is rebuilt so that the scope read from Fitbit's body replaces the one
                // from the base parse, while the other fields are taken over from the parsed
                // token.
                token = new com.github.scribejava.core.model.OAuth2AccessToken(token.getAccessToken(),
                        token.getTokenType(),
                        token.getExpiresIn(),
                        token.getRefreshToken(),
                        scope,
                        token.getRawResponse());
            }
            return token;
        }

    }

}
