/*
 * Builds the OkHttp client used for the app's API calls from the stored preferences and the
 * current account. A single socket timeout from the preferences applies to connect, read and
 * write. Application interceptors run in the order they are added: the User-Agent is set first,
 * then the optional logging interceptor and the thread-name interceptor see the request. The
 * signing scheme is picked once, when the client is built: with an account on the device, a
 * signing network interceptor using that account and the cipher is added; otherwise a different
 * signer is added that needs only the context.
 */
package app.bradatec.sync;

import android.accounts.Account;
import android.content.Context;

import at.ac.valvorix.commons.droid.application.account.AccountUtils;
import at.ac.valvorix.commons.droid.application.config.ApplicationConfigPreferences;

import app.api.signing.HmacSigningInterceptor;
import app.api.signing.BradatecDsaInterceptor;
import app.api.signing.ThreadNameInterceptor;
import app.crypto.SecretCipher;
import app.bradatec.config.Installation;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpClientFactory {

    private final static Logger LOG = LoggerFactory.getLogger(HttpClientFactory.class);

    /**
     * Creates a new Http client instance with a customized user agent.
     *
     * @param ctx The context to access Bradatec's preferences from storage.
     * @return the configured HTTP client
     */
    public static OkHttpClient createHttpClient(final Context ctx) {
        // //////////////////////////////////////////
        // HTTP client configuration
        // //////////////////////////////////////////
        int socketTimeout = ApplicationConfigPreferences.getSocketTimeout();

        // OkHttp itself follows redirects and retries failed connections; because the signer is a
        // network interceptor, each of those follow-up requests passes through it again.
        OkHttpClient.Builder httpClientBuilder = new OkHttpClient()
                .newBuilder()
                .addInterceptor(UserAgentInterceptor.create(Installation.getInstance(ctx).getUserAgent()))
                .connectTimeout(socketTimeout, TimeUnit.SECONDS)
                .readTimeout(socketTimeout, TimeUnit.SECONDS)
                .writeTimeout(socketTimeout, TimeUnit.SECONDS)
                .followRedirects(true)
                .retryOnConnectionFailure(true);

        // The preference holds a level name such as BODY or NONE; valueOf throws for any other
        // name, and the catch below then leaves the client without HTTP logging instead of failing
        // the build.
        String httpLogLevel = ApplicationConfigPreferences.getHttpRequestLogging();

        try {
            HttpLoggingInterceptor.Level logLevel = HttpLoggingInterceptor.Level.valueOf(httpLogLevel);
            LOG.info("Enabling HTTP log output: {}", logLevel);
            HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor();
            loggingInterceptor.setLevel(logLevel);
            httpClientBuilder.addInterceptor(loggingInterceptor);
        } catch (IllegalArgumentException e) {
            LOG.error("Ignoring invalid log level for HTTP requests: {}", httpLogLevel);
        }

        Account account = AccountUtils.getAccount(ctx);

        httpClientBuilder.addInterceptor(ThreadNameInterceptor.create());

        final HostnameVerifier verifier = HttpsURLConnection.getDefaultHostnameVerifier();
        httpClientBuilder.hostnameVerifier(verifier);

        // The account is read when this client is built, so a client built before any account
        // exists keeps the account-less signer.
        if (account != null) {
            httpClientBuilder.addNetworkInterceptor(HmacSigningInterceptor.create(ctx, account, SecretCipher.getInstance(ctx)));
        } else {
            httpClientBuilder.addNetworkInterceptor(BradatecDsaInterceptor.create(ctx));
        }

        return httpClientBuilder.build();
    }

    private static class UserAgentInterceptor implements Interceptor {

        private final String userAgent;

        private UserAgentInterceptor(String userAgent) {
            this.userAgent = userAgent;
        }

        public static Interceptor create(String userAgent) {
            return new UserAgentInterceptor(userAgent);
        }

        /**
         * Uses header() rather than addHeader(), so any User-Agent already on the request is
         * replaced instead of a second one being added.
         */
        @Override
        public Response intercept(Chain chain) throws IOException {
            Request originalRequest = chain.request();
            Request requestWithHeader = originalRequest
                    .newBuilder()
                    .header("User-Agent", userAgent)
                    .build();
            return chain.proceed(requestWithHeader);
        }
    }

}
