/*
 * Handles the OAuth redirect from Polar authorization. A redirect carrying a code starts
 * AccessTokenTask, which exchanges the code for a token in the background. That task then persists
 * the token, starts PolarUserRegistrationTask and reports the stored token's URI to the response
 * handler. A redirect carrying an error reports result 3.
 */
package at.ac.valvorix.commons.thirdparty.polar;

import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;

import at.ac.valvorix.commons.ble.provider.SrcDevMgmtContract;
import at.ac.valvorix.commons.thirdparty.OAuthResponseParser;
import at.ac.valvorix.commons.thirdparty.OAuthResponseUI;

import java.io.IOException;
import java.util.concurrent.ExecutionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PolarOAuthCallback extends OAuthResponseParser {

    private static final Logger LOG = LoggerFactory.getLogger(PolarOAuthCallback.class);

    public PolarOAuthCallback(OAuthResponseUI.ResponseHandler responseHandler) {
        super(responseHandler);
    }

    public static  OAuthResponseParser create(OAuthResponseUI.ResponseHandler responseHandler) {
        return new PolarOAuthCallback(responseHandler);
    }

    @Override
    public void onRedirect(Uri uri) {
        // A present error parameter takes precedence over any code parameter.
        if (TextUtils.isEmpty(uri.getQueryParameter("error"))) {
            if (!TextUtils.isEmpty(uri.getQueryParameter("code"))) {

                LOG.debug("Authorization code workflow");
                new AccessTokenTask(this).execute(uri.getQueryParameter("code"));

            } else {
                // No result is sent to the handler on this path.
                LOG.error("Implicit grant workflow , which is not supported by polar flow");
            }
        } else {
            LOG.warn("User declined to grant access to his Polar account");
            // On an error, result 3 is sent with the provider URI extended by the polar path
            // segment.
            sendResultWithUri(3, SrcDevMgmtContract.SrcDevMgmtColumns.CONTENT_URI.buildUpon()
                    .appendPath("polar").build());
        }
    }

    /**
     * This task gets the access token from the given code
     */
    protected static class AccessTokenTask
            extends AsyncTask<String, Void, com.github.scribejava.core.model.OAuth2AccessToken> {

        private final OAuthResponseParser callback;
        /**
         * The reader is taken from PolarIntegration.getInstance at construction time, so an
         * instance must already be registered, for example by PolarReaderFuture.get.
         */
        private final PolarIntegration reader;

        public AccessTokenTask(OAuthResponseParser cb) {
            callback = cb;
            LOG.debug("Created GetAccessToken task for parser");
            reader = PolarIntegration.getInstance();
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected com.github.scribejava.core.model.OAuth2AccessToken doInBackground(String... params) {
            LOG.debug("getting access token from polar");

            com.github.scribejava.core.model.OAuth2AccessToken tok = null;
            try {
                LOG.debug("Reader {}", reader);
                LOG.debug("Service: {}", reader.getService());
                // params[0] is the authorization code. Any failure is logged, and null is
                // returned.
                tok = reader.getService().getAccessToken(params[0]);
            } catch (IOException | InterruptedException | ExecutionException e) {
                LOG.debug("Couldn't get the access token " + e);
            }

            return tok;
        }

        @Override
        protected void onPostExecute(com.github.scribejava.core.model.OAuth2AccessToken token) {
            super.onPostExecute(token);
            if (token != null) {
                // persistToken returns the URI under which the token was stored. That URI is
                // passed both to the registration task and to the handler.
                Uri uri = reader.persistToken(token);

                // The registration task uses the same service, so it reads the user id captured by
                // that service's token parser during this exchange.
                new PolarUserRegistrationTask(reader.getService(), uri).execute(token);

                callback.sendResultWithUri(1, uri);

            } else {
                LOG.error("Didn't get all the information to persist the token - show warning");
                // A null token, whether from an exception or an empty response, reports result 2
                // without a URI.
                callback.sendResult(2);
            }
        }
    }
}
