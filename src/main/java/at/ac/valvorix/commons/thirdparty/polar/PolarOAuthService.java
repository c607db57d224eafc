package at.ac.valvorix.commons.thirdparty.polar;

import android.text.TextUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PolarOAuthService
        extends e.a.a.a.a.a.b_2 {
    private static final Logger LOG = LoggerFactory.getLogger(PolarOAuthService.class);
    /**
     * The instance is shared, so each call overwrites grantType for every holder of the service.
     */
    public static PolarOAuthService withGrantType(GrantType grantType) {
        InstanceHolder.INSTANCE.grantType = grantType;
        return InstanceHolder.INSTANCE;
    }
    // Lazy initialization
    private static class InstanceHolder {

        /**
         * The holder class is loaded on first access, so creation is lazy and happens only once,
         * even across threads.
         */
        private static final PolarOAuthService INSTANCE = new PolarOAuthService();
    }
    private GrantType grantType;

    public enum GrantType {
        AUTH_CODE
    }

    @Override
    public e.a.a.a.c.b_2<e.a.a.a.f.a_2> b() {
        // Returning the Polar parser lets the user id in the token response be captured for
        // registration.
        return PolarAccessTokenParser.getInstance();
    }

    // must return a custom request and handle the grant type
    @Override
    public e.a.a.a.g.a_2 a(String apiKey, String apiSecret, String callback, String defaultScope, OutputStream debugStream, String state, String responseType, String userAgent, e.a.a.a.d.c_2 httpClientConfig, e.a.a.a.d.b_2 httpClient) {
        return new PolarOAuthRequest(this, apiKey, apiSecret, callback, defaultScope, debugStream, state, responseType, userAgent, httpClientConfig, httpClient);
    }

    @Override
    public String a() {
        // Token endpoint of the Polar OAuth2 service.
        return "https://polarremote.com/v2/oauth2/token";
    }

    @Override
    protected String d() {
        // Authorization page the user is sent to.
        return "https://flow.polar.com/oauth2/authorization";
    }

    /**
     * Polar's token request is based on an authentication grant,
     * which needs to append the grant_type to the default RequestBody
     */
    private static final class PolarOAuthRequest extends e.a.a.a.g.a_2 {

        public PolarOAuthRequest(e.a.a.a.a.a.b_2 api, String key,
                                 String secret, String authorizationUrl, String defaultScope,
                                 OutputStream outStream, String state, String responseType,
                                 String userAgent, e.a.a.a.d.c_2 httpClientConfig,
                                 e.a.a.a.d.b_2 httpClient) {
            super(api, key, secret, authorizationUrl, defaultScope, state, responseType, userAgent, httpClientConfig, httpClient);

            LOG.debug("PolarOAuthService: constructor");
        }

        @Override
        protected e.a.a.a.f.c_2 b(String code) {
            // The body is rebuilt with exactly grant_type, code and redirect_uri, in that order.
            // Any other parameter the base request added is dropped. A missing grant_type or
            // redirect_uri becomes null, and a missing code falls back to the argument.
            e.a.a.a.f.c_2 request = super.b(code);
            e.a.a.a.f.e_2 body = request.a();
            String key = null;
            String auth = code;
            String red = null;
            List<e.a.a.a.f.d_2> params = body.b();
            for (e.a.a.a.f.d_2 param : params) {
                String name = param.b();
                String value = param.c();
                if ("code".equals(name)) auth = value;
                if ("grant_type".equals(name)) key = value;
                if ("redirect_uri".equals(name)) red = value;
            }
            // Values are read out before clearing, since the parameters added back come from them.
            params.clear();

            body.a("grant_type", key);
            body.a("code", auth);
            body.a("redirect_uri", red);
            request.f().put("Content-Type", "application/x-www-form-urlencoded");
            request.f().put("Accept", "application/json;charset=UTF-8");
            return request;
        }
    }

    public static final class PolarAccessTokenParser
            extends e.a.a.a.c.a_2 {
        /**
         * This matches an unquoted value after "x_user_id":. For example, "x_user_id":12345 yields
         * 12345, while a quoted value does not match.
         */
        private static final Pattern USER_ID_PATTERN = Pattern.compile("\"x_user_id\":([\\d\\w]+)");

        public static e.a.a.a.c.a_2 getInstance() {
            // Lazy initialization
            return InstanceHolder.INSTANCE;
        }

        private static class InstanceHolder {

            private static final e.a.a.a.c.a_2 INSTANCE = new PolarAccessTokenParser();
        }

        // Delegates to a_6 so that the user id gets extracted
        @Override
        public e.a.a.a.f.g_2 a(e.a.a.a.f.f_2 response) throws IOException, e.a.a.a.b.a_2 {

            return a_6(response);
        }

        /**
         * This holds only the last extracted id. Because the parser is a singleton, every caller
         * sees the same value.
         */
        private String userId;

        // This gets the user id, necessary to register
        // the newly found user at the Polar API
        public String getUserId() {
            return userId;
        }

        @Override
        public e.a.a.a.f.a_2 a_6(e.a.a.a.f.f_2 response) throws IOException {

            e.a.a.a.f.a_2 token = super.a_6(response);
            // Only a response where b() is non-empty replaces userId. Otherwise the previous id
            // stays.
            if (!TextUtils.isEmpty(token.b())) {
                userId = e.a.a.a.c.a_2.a(response.a(), USER_ID_PATTERN, false);
                LOG.debug("extract userId: {}", userId);
                token = new e.a.a.a.f.a_2(token.b(), token.f(), token.c(),
                        token.d(), token.e(), token.a());
            }
            return token;
        }
    }
}
