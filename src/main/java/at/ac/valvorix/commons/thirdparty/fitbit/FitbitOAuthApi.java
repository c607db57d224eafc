package at.ac.valvorix.commons.thirdparty.fitbit;

import android.text.TextUtils;

import java.io.IOException;
import java.util.Map;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Only one instance exists; withFlow changes the flow on that shared instance, so the last flow
 * set applies to every holder of it.
 */
public class FitbitOAuthApi extends e.a.a.a.a.a.b_2 {
    private static final Logger logger = LoggerFactory.getLogger(FitbitOAuthApi.class);

    public enum OAuthFlow {
        IMPLICIT,
        AUTH_CODE
    }

    private OAuthFlow flow;

    private static class ApiHolder {
        static final FitbitOAuthApi INSTANCE = new FitbitOAuthApi();
    }

    /**
     * Call this before building the authorization URL. The flow must not be null, because the
     * switch in the URL builder would then throw a NullPointerException.
     */
    public static FitbitOAuthApi withFlow(OAuthFlow flow) {
        ApiHolder.INSTANCE.flow = flow;
        return ApiHolder.INSTANCE;
    }

    @Override
    public e.a.a.a.c.b_2<e.a.a.a.f.a_2> b() {
        return FitbitTokenExtractor.getInstance();
    }

    @Override
    public String a(String apiKey, String apiSecret, String callback,
                          String scope, String state, Map<String, String> additionalParams) {
        String authUrl = super.a(apiKey, apiSecret, callback,
                scope, state, additionalParams);
        // AUTH_CODE keeps the URL from the superclass unchanged. Only IMPLICIT rewrites it.
        switch (flow) {
            case AUTH_CODE :
                logger.debug("Authorization code flow");
                break;
            case IMPLICIT :
                logger.debug("implicit grant flow");
                // This replaces every literal occurrence, so "...?response_type=code&client_id=x"
                // becomes "...?response_type=token&client_id=x". If the literal is absent, the URL
                // stays unchanged.
                authUrl = authUrl.replace("response_type=code", "response_type=token");
                break;
        }
        return authUrl;
    }


    @Override
    public String a() {
        return "https://api.fitbit.com/oauth2/token";
    }

    @Override
    protected String d() {
        return "https://www.fitbit.com/oauth2/authorize";
    }

    public static final class FitbitTokenExtractor extends e.a.a.a.c.a_2 {

        /**
         * This value lives on the shared extractor and is overwritten by each successful
         * extraction. It is null until the first one.
         */
        private String userId;
        /**
         * The capture is lazy, limited to word characters and whitespace; "scope" : "activity
         * heartrate" yields "activity heartrate".
         */
        private static final Pattern SCOPE_PATTERN =
                Pattern.compile("\"scope\"\\s*:\\s*\"([\\w\\s]*?)\"");
        /**
         * This captures non-whitespace characters up to the next quote.
         */
        private static final Pattern USER_ID_PATTERN =
                Pattern.compile("\"user_id\"\\s*:\\s*\"(\\S*?)\"");

        private static class ExtractorHolder {
            private static final e.a.a.a.c.a_2 INSTANCE = new FitbitTokenExtractor();
        }

        public static e.a.a.a.c.a_2 getInstance() {
            return ExtractorHolder.INSTANCE;
        }

        @Override
        public e.a.a.a.f.g_2 a(e.a.a.a.f.f_2 response) throws IOException, e.a.a.a.b.a_2 {
            return a_6(response);
        }

        public String getUserId() {
            return userId;
        }

        @Override
        public e.a.a.a.f.a_2 a_6(e.a.a.a.f.f_2 response)
                throws IOException {
            e.a.a.a.f.a_2 token = super.a_6(response);

            // if we have a proper response, enrich token with fitbit-specific
            // data
            if (!TextUtils.isEmpty(token.b())) {
                String scope = e.a.a.a.c.a_2.a(response.a(),
                        SCOPE_PATTERN,
                        false);
                userId = e.a.a.a.c.a_2.a(response.a(),
                        USER_ID_PATTERN,
                        false);
                // The token is rebuilt with the parsed scope in the fifth position; the other
                // values are carried over from the original token.
                token = new e.a.a.a.f.a_2(token.b(),
                        token.f(),
                        token.c(),
                        token.d(),
                        scope,
                        token.a());
            }
            return token;
        }

    }

}
