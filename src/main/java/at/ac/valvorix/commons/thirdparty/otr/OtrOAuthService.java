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
public class OtrOAuthService extends e.a.a.a.a.a.b_2 {

    private static final Logger logger = LoggerFactory.getLogger(OtrOAuthService.class);

    /**
     * The grant type is stored on the shared instance, so it affects every holder of that
     * instance.
     */
    public static OtrOAuthService withGrantType(OtrGrantType grantType) {
        OtrOAuthServiceHolder.instance.grantType = grantType;
        return OtrOAuthServiceHolder.instance;
    }

    public enum OtrGrantType {
        IMPLICIT,
        AUTH_CODE,
    }

    private OtrGrantType grantType;

    @Override
    public e.a.a.a.c.b_2<e.a.a.a.f.a_2> b() {
        return new OtrTokenExtractor();
    }

    /**
     * Must return an OtrOAuthConnector, because OtrReader casts the built service to that type.
     * The stream argument is not passed on to the connector.
     */
    @Override
    public e.a.a.a.g.a_2 a(String clientId, String clientSecret, String callback, String scope, OutputStream stream, String authorizationHeaderScheme, String apiSecretParamName, String userAgent, e.a.a.a.d.c_2 requestBodyWriter, e.a.a.a.d.b_2 tokenStateHandler) {
        return new OtrOAuthConnector(this, clientId, clientSecret, callback, scope, stream, authorizationHeaderScheme, apiSecretParamName, userAgent, requestBodyWriter, tokenStateHandler);
    }

    @Override
    public String a() {
        return "https://api.onetouchreveal.co.uk/oauth2-api/oauth2/token";
    }

    @Override
    protected String d() {
        return "https://api.onetouchreveal.co.uk/oauth2-api/oauth2/auth";
    }

    /**
     * Attempts to parse an access token from an OAuth compliant API response
     */
    private static class OtrTokenExtractor extends e.a.a.a.c.a_2 {

        /** OTR uses a custom "access_token_expires" field. */
        private static final Pattern expiresPattern = Pattern.compile("\"access_token_expires\"\\s*:\\s*\"?(\\d*?)\"?\\D");

        /** Matches the granted scopes. */
        private static final Pattern scopePattern = Pattern.compile("\"scope\"\\s*:\\s*\"([\\w\\s:]*?)\"");

        @Override
        public e.a.a.a.f.g_2 a(e.a.a.a.f.f_2 response) throws IOException, e.a.a.a.b.a_2 {
            return a_6(response);
        }

        @Override
        public e.a.a.a.f.a_2 a_6(e.a.a.a.f.f_2 response) throws IOException, e.a.a.a.b.a_2 {
            // read the custom expiry and the scope from the raw response
            e.a.a.a.f.a_2 baseToken = super.a_6(response);
            String rawResponse = response.a();
            Integer expiry = baseToken.c();
            if (!TextUtils.isEmpty(baseToken.b())) {
                String scopes = e.a.a.a.c.a_2.a(rawResponse, scopePattern, false);
                String strExpiry = e.a.a.a.c.a_2.a(rawResponse, expiresPattern, false);
                if (strExpiry != null) {
                    try {
                        expiry = Integer.parseInt(strExpiry);
                    } catch (NumberFormatException nfe) {
                        logger.error("Ignoring invalid custom expires in for token: {}", strExpiry);
                    }
                }
                baseToken = new e.a.a.a.f.a_2(
                        baseToken.b(), baseToken.f(), expiry, baseToken.d(), scopes, baseToken.a());
            }
            return baseToken;

        }
    }

    /**
     * An API connector for the OTR API.
     */
    protected static final class OtrOAuthConnector extends e.a.a.a.g.a_2 {

        private static final Logger logger = LoggerFactory.getLogger(OtrOAuthConnector.class);

        public OtrOAuthConnector(e.a.a.a.a.a.b_2 api, String clientId, String clientSecret, String callback, String scope, OutputStream stream, String authorizationHeaderScheme, String apiSecretParamName, String userAgent, e.a.a.a.d.c_2 requestBodyWriter, e.a.a.a.d.b_2 tokenStateHandler) {
            super(api, clientId, clientSecret, callback, scope, authorizationHeaderScheme, apiSecretParamName, userAgent, requestBodyWriter, tokenStateHandler);
            logger.debug("OTROAuthService: constructor");
        }

        /** The API key for app-level authorization of requests. */
        private String apiKey;

        /**
         * Every request built here carries the API key header.
         */
        @Override
        protected e.a.a.a.f.c_2 b(String url) {
            e.a.a.a.f.c_2 req = super.b(url);
            req.b("x-api-key", apiKey);
            return req;
        }

        /**
         * The code-exchange request gets the API key header plus redirect_uri.
         */
        @Override
        protected e.a.a.a.f.c_2 c(String url) {
            e.a.a.a.f.c_2 req = super.c(url);
            req.b("x-api-key", apiKey);
            // the code exchange request also carries the redirect_uri
            req.a("redirect_uri", j());
            return req;
        }

        /**
         * Until this is called, apiKey is null. OtrReader sets it right after building the
         * connector.
         */
        public void setApiKey(String apiKey) {
            this.apiKey = apiKey;
        }
    }

    /** Holds the singleton OtrOAuthService instance. */
    private static class OtrOAuthServiceHolder {
        /**
         * The holder class creates the instance on first use; class initialisation makes that
         * creation thread-safe.
         */
        private static final OtrOAuthService instance = new OtrOAuthService();
    }

}
