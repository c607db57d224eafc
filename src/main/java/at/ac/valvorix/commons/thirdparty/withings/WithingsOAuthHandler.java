/*
 * Handles the OAuth redirect URI from Withings and ends each path with a result code to the parent
 * handler. It sends 1 with the new device URI on success, 2 when no token could be obtained, and 3
 * with the withings source-device URI when access was declined or the state check failed. A code
 * in the query starts the two-step exchange on an AccessTokenTask; without a code, the token is
 * taken from the redirect itself. Both paths check the state parameter through WithingsReader,
 * then on success persist the token there and schedule WithingsApiReaderJob.
 */
package at.ac.valvorix.commons.thirdparty.withings;

import android.annotation.TargetApi;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;

import at.ac.valvorix.commons.ble.provider.SrcDevMgmtContract;
import at.ac.valvorix.commons.thirdparty.OAuthResponseParser;
import at.ac.valvorix.commons.thirdparty.OAuthResponseUI;

import app.bradatec.config.AppContext;

import java.io.IOException;
import java.util.concurrent.ExecutionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles OAuth redirect responses for Withings
 *
 */
public class WithingsOAuthHandler extends OAuthResponseParser {

    private static final Logger LOG = LoggerFactory.getLogger(WithingsOAuthHandler.class);

    public WithingsOAuthHandler(OAuthResponseUI.ResponseHandler parent) {
        super(parent);
    }

    public static OAuthResponseParser create(OAuthResponseUI.ResponseHandler parent) {
        return new WithingsOAuthHandler(parent);
    }

    @TargetApi(21)
    @Override
    public void onRedirect(Uri uri) {
        // The reader singleton supplies the OAuth service, the state check and token storage used
        // below.
        final WithingsReader session = WithingsReader.getInstance();
        // Any non-empty error parameter means access was declined, and the else branch reports 3.
        if (TextUtils.isEmpty(uri.getQueryParameter("error"))) {

            // check grant type
            if (!TextUtils.isEmpty(uri.getQueryParameter("code"))) {
                LOG.debug("Authorization code workflow");
                /*
                    Querying the access token using the authorization code is a two-step process:
                    1) The authorization service gives you the code.
                    2) You query a second endpoint using the code to get the access token.
                 */
                String authCode = uri.getQueryParameter("code");
                String scope = uri.getQueryParameter("scope");
                String state = uri.getQueryParameter("state");
                // The returned state must pass session.isSameAccount; otherwise the code is never
                // exchanged and result 3 is sent.
                boolean isStateAuthentic = session.isSameAccount(uri.getQueryParameter("state"));
                if (isStateAuthentic) {
                    // The exchange runs off the main thread in AccessTokenTask, which reports the
                    // result later through this parser.
                    new AccessTokenTask(this).execute(authCode);
                } else {
                    LOG.warn("Invalid 'state' detected - out OAuth request has been tampered with - decline!");
                    sendResultWithUri(3,
                            SrcDevMgmtContract.SrcDevMgmtColumns.CONTENT_URI.buildUpon().appendPath("withings").build());
                }
            } else {
                // Implicit grant workflow
                LOG.debug("Implicit grant workflow");
                // Same state check as the code path, made before any token is read.
                if (!session.isSameAccount(uri.getQueryParameter("state"))) {
                    LOG.warn("Invalid 'state' detected - out OAuth request has been tampered with - decline!");
                    sendResultWithUri(3,
                            SrcDevMgmtContract.SrcDevMgmtColumns.CONTENT_URI.buildUpon().appendPath("withings").build());
                    return;
                }
                com.github.scribejava.core.model.OAuth2AccessToken token;
                try {
                    // The token is taken from the redirect itself: buildJsonResponse of the URI
                    // goes to the API's access token extractor, and the result is cast to
                    // OAuth2AccessToken.
                    token = (com.github.scribejava.core.model.OAuth2AccessToken) session.getService().getApi().getAccessTokenExtractor().extract(buildJsonResponse(uri));
                } catch (IOException e) {
                    LOG.error("Couldn't xtract the access token from the implicit grant flow response: " + e);
                    // A failed extraction is reported as 2, the same code AccessTokenTask uses
                    // when the exchange fails.
                    sendResult(2);
                    return;
                }
                //persist the new token
                Uri newDevice = session.persistToken(token);

                // update pending reading tasks
                WithingsApiReaderJob.scheduleJob(AppContext.getContext());

                // Success reports 1 together with the URI that persistToken returned.
                sendResultWithUri(1, newDevice);
            }
        } else {
            LOG.warn("User declined to grant access to his OTR account");
            sendResultWithUri(3,
                    SrcDevMgmtContract.SrcDevMgmtColumns.CONTENT_URI.buildUpon().appendPath("withings").build());
        }
    }

    /**
     * Being static, the task holds no hidden reference to the handler; it keeps parent only to
     * report the result.
     */
    @TargetApi(21)
    protected static class AccessTokenTask extends AsyncTask<String, Void, com.github.scribejava.core.model.OAuth2AccessToken> {

        /**
         * Taken from the singleton when the task is built; both background and post-execute steps
         * use this same reader.
         */
        private final WithingsReader session;

        private final OAuthResponseParser parent;

        public AccessTokenTask(OAuthResponseParser parent) {
            this.parent = parent;
            LOG.debug("Created GetAccessToken task for parser");
            this.session = WithingsReader.getInstance();
        }

        @Override
        protected com.github.scribejava.core.model.OAuth2AccessToken doInBackground(String... strings) {
            com.github.scribejava.core.model.OAuth2AccessToken token;
            try {
                /*
                Exchange the Authorization Code for the Access Token
                 */
                token = session.getService().getAccessToken(strings[0]);
            } catch (IOException | InterruptedException | ExecutionException | com.github.scribejava.core.exceptions.OAuthException e) {
                LOG.debug("Couldn't get the access token " + e);
                token = null;
            }
            return token;
        }

        /*
            If the exchange succeeded, the token is persisted.
         */
        @Override
        protected void onPostExecute(com.github.scribejava.core.model.OAuth2AccessToken token) {
            super.onPostExecute(token);
            LOG.debug("Got access token");
            // A null token stands for any failure of the exchange and is reported to the parent as
            // 2.
            if (token != null) {
                //persist the new token
                Uri newDevice = session.persistToken(token);

                // update pending reading tasks
                WithingsApiReaderJob.scheduleJob(AppContext.getContext());

                parent.sendResultWithUri(1, newDevice);

            } else {
                LOG.error("Didn't get all the information to persist the token - show warning");
                parent.sendResult(2);
            }
        }
    }
}
