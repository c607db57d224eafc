/*
 * Handles the OAuth redirect for the OTR integration and reports one of three numeric results to
 * the response handler given to the constructor: 1 with the stored token's URI, 2 on failure, or 3
 * with the OTR device-management URI when access is declined or the state check fails. An error
 * parameter is checked first. Otherwise a code parameter selects the authorization-code flow, and
 * its absence selects the implicit flow. Both flows check the state against the shared OtrReader
 * instance, so OtrReader.setInstance must have run before a redirect arrives. The code flow hands
 * the exchange to a background task that persists the token, schedules OtrApiReaderJob and reports
 * back on the main thread; the implicit flow extracts the token from the redirect and does the
 * same inline.
 */
package at.ac.valvorix.commons.thirdparty.otr;

import android.annotation.TargetApi;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;

import at.ac.valvorix.commons.ble.provider.SrcDevMgmtContract.SrcDevMgmtColumns;
import at.ac.valvorix.commons.thirdparty.OAuthResponseParser;
import at.ac.valvorix.commons.thirdparty.OAuthResponseUI;

import java.io.IOException;
import java.util.concurrent.ExecutionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import app.bradatec.config.AppContext;

public class OtrAuthResponseHandler extends OAuthResponseParser {

    private static final Logger logger = LoggerFactory.getLogger(OtrAuthResponseHandler.class);

    public OtrAuthResponseHandler(OAuthResponseUI.ResponseHandler responseHandler) {
        super(responseHandler);
    }

    public static OAuthResponseParser create(OAuthResponseUI.ResponseHandler responseHandler) {
        return new OtrAuthResponseHandler(responseHandler);
    }

    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void onRedirect(Uri responseUri) {

        // we check for an error first, then for an authorization code
        String error = responseUri.getQueryParameter("error");
        // A non-empty error parameter wins even if a code is also present, so a response carrying
        // both is treated as declined.
        if (!TextUtils.isEmpty(error)) {
            logger.warn("User declined to grant access to his OTR account");
            // 3: declined
            sendResultWithUri(3, SrcDevMgmtColumns.CONTENT_URI.buildUpon().appendPath("otr").build());
        } else {
            String code = responseUri.getQueryParameter("code");

            if (!TextUtils.isEmpty(code)) {
                // we are in the authorization code flow
                logger.debug("Authorization code workflow");

                code = responseUri.getQueryParameter("code");

                String scope = responseUri.getQueryParameter("scope");
                String providedState = responseUri.getQueryParameter("state");

                // The exchange only starts when the state passes the shared reader's isSameAccount
                // check. This reads state from the query only, unlike the implicit branch, which
                // also looks in the fragment.
                if (OtrReader.getInstance().isSameAccount(responseUri.getQueryParameter("state"))) {

                    OtrAuthCodeExchangeTask otrAuthCodeExchangeTask = new OtrAuthCodeExchangeTask(this);

                    // The code is passed as params[0], and the exchange runs off the main thread.
                    // The result is reported from onPostExecute, so onRedirect returns before any
                    // result is sent.
                    otrAuthCodeExchangeTask.execute(code);

                } else {
                    logger.warn("Invalid 'state' detected - out OAuth request has been tampered with - decline!");
                    // 3: declined
                    sendResultWithUri(3, SrcDevMgmtColumns.CONTENT_URI.buildUpon().appendPath("otr").build());

                }

            } else {
                // we are in the implicit flow - let's process the plain URI
                logger.debug("Implicit grant workflow");

                OtrReader reader = OtrReader.getInstance();

                if (!reader.isSameAccount(stateOf(responseUri))) {
                    logger.warn("Invalid 'state' in implicit grant response - decline!");
                    // 3: declined
                    sendResultWithUri(3, SrcDevMgmtColumns.CONTENT_URI.buildUpon().appendPath("otr").build());
                    return;
                }

                com.github.scribejava.core.model.OAuth2AccessToken rawResponse = null;
                try {
                    // The redirect is turned into a response by buildJsonResponse and parsed by
                    // the API's extractor, which OtrOAuthService supplies as OtrTokenExtractor, so
                    // the custom expiry and scope fields apply here too.
                    rawResponse = (com.github.scribejava.core.model.OAuth2AccessToken) reader.getService().getApi().getAccessTokenExtractor()
                                .extract(buildJsonResponse(responseUri));
                } catch (IOException e) {
                    logger.error("Couldn't xtract the access token from the implicit grant flow response: " + e);
                    // 2: error
                    sendResult(2);
                    return;
                }

                // The token is stored before the reader job is scheduled, and the returned row URI
                // is what result 1 carries.
                Uri persisted = reader.persistToken(rawResponse);

                OtrApiReaderJob.scheduleJob(AppContext.getContext());

                // 1: persisted
                sendResultWithUri(1, persisted);

            }

        }
    }

    /**
     * Reads state from the query first and falls back to the fragment, parsing the fragment as a
     * query string. For a redirect ending in #access_token=x&state=ab12, the query has no state,
     * so ab12 comes from the fragment. Returns null when neither part holds one.
     */
    private static String stateOf(Uri responseUri) {
        String state = responseUri.getQueryParameter("state");
        String fragment = responseUri.getEncodedFragment();
        if (TextUtils.isEmpty(state) && fragment != null) {
            state = new Uri.Builder().encodedQuery(fragment).build().getQueryParameter("state");
        }
        return state;
    }

    protected static class OtrAuthCodeExchangeTask extends AsyncTask<String, Void, com.github.scribejava.core.model.OAuth2AccessToken> {
        private final OAuthResponseParser callback;

        private final OtrReader reader;

        public OtrAuthCodeExchangeTask(OAuthResponseParser callback) {
            this.callback = callback;
            reader = OtrReader.getInstance();
        }

        @Override
        protected com.github.scribejava.core.model.OAuth2AccessToken doInBackground(String... params) {
            com.github.scribejava.core.model.OAuth2AccessToken apiToken = null;
            try {
                // Any failure is logged and yields null, which onPostExecute turns into result 2.
                apiToken = reader.getService().getAccessToken(params[0]);
            } catch (IOException | InterruptedException | ExecutionException e) {
                logger.error("Couldn't get the access token", e);
            }

            return apiToken;
        }

        @Override
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        protected void onPostExecute(com.github.scribejava.core.model.OAuth2AccessToken oAuth2AccessToken) {
            super.onPostExecute(oAuth2AccessToken);

            logger.debug("Got access token");
            if (oAuth2AccessToken != null) {
                Uri persisted = reader.persistToken(oAuth2AccessToken);

                OtrApiReaderJob.scheduleJob(AppContext.getContext());

                // 1: persisted
                callback.sendResultWithUri(1, persisted);

            } else {
                logger.error("Didn't get all the information to persist the token - show warning");
                // 2: error
                callback.sendResult(2);
            }
        }

        @Override
        protected void onPreExecute() {
        }
    }
}
