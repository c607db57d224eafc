/*
 * Handles the redirect that ends Fitbit's OAuth consent and reports the outcome through result
 * codes: 1 with the stored token URI on success, 2 when no token could be obtained, and 3 when the
 * user refused. A redirect carrying a code is exchanged for a token on a background AsyncTask. A
 * redirect without a code is treated as an implicit grant and parsed on the calling thread with
 * the Fitbit token extractor. Either successful path persists the token through FitbitSource and
 * schedules the periodic FitbitApiReaderJob.
 */
package at.ac.valvorix.commons.thirdparty.fitbit;

import android.annotation.TargetApi;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;

import app.bradatec.config.AppContext;
import at.ac.valvorix.commons.ble.provider.SrcDevMgmtContract;
import at.ac.valvorix.commons.thirdparty.OAuthResponseParser;
import at.ac.valvorix.commons.thirdparty.OAuthResponseUI;

import java.io.IOException;
import java.util.concurrent.ExecutionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FitbitResponseHandler extends OAuthResponseParser {
    private static final Logger logger = LoggerFactory.getLogger(FitbitResponseHandler.class);

    public FitbitResponseHandler(OAuthResponseUI.ResponseHandler onResult) {
        super(onResult);
    }

    public static OAuthResponseParser create(OAuthResponseUI.ResponseHandler onResult) {
        return new FitbitResponseHandler(onResult);
    }

    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void onRedirect(Uri redirectUri) {
        // Any non-empty error parameter counts as a refusal; a code or token is looked for only
        // when the parameter is absent or empty.
        String error = redirectUri.getQueryParameter("error");
        if(TextUtils.isEmpty(error)) {
            String code = redirectUri.getQueryParameter("code");
            if(!TextUtils.isEmpty(code)) {
                logger.debug("Authorization code workflow");
                // a "#_=_" fragment may be appended to the callback URI; strip it from the code
                code = code.replaceAll("#_=_", "");
                FitbitAccessTokenTask task = new FitbitAccessTokenTask(this);
                // The exchange makes a network call, so it runs in the task, and its result is
                // sent later from onPostExecute rather than from here.
                task.execute(code);
            } else {
                logger.debug("Implicit grant workflow");
                FitbitSource fitbit = FitbitSource.getInstance();
                com.github.scribejava.core.model.OAuth2AccessToken token = null;
                try {
                    // In the implicit grant the token arrives in the redirect itself, so the
                    // redirect is turned into a response and parsed by the extractor that the
                    // service's API supplies.
                    token = (com.github.scribejava.core.model.OAuth2AccessToken)
                            fitbit.getService().getApi().getAccessTokenExtractor().extract(buildJsonResponse(redirectUri));
                } catch (IOException e) {
                    logger.error("Couldn't xtract the access token from the implicit grant " +
                            "flow response: " + e);
                    sendResult(2);
                    return;
                }
                Uri oat = fitbit.persistToken(token);
                FitbitApiReaderJob.scheduleJob(AppContext.getContext());
                sendResultWithUri(1, oat);
            }
        } else {
            logger.warn("User declined to grant access to his Fitbit account");
            // Code 3 is paired with the fitbit path appended to the source and device management
            // content URI.
            sendResultWithUri(3,
                    SrcDevMgmtContract.SrcDevMgmtColumns.CONTENT_URI.buildUpon().appendPath("fitbit").build());
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    protected static class FitbitAccessTokenTask extends AsyncTask<String, Void, com.github.scribejava.core.model.OAuth2AccessToken> {

        private final OAuthResponseParser callback;
        private final FitbitSource reader;

        public FitbitAccessTokenTask(OAuthResponseParser callback) {
            super();
            this.callback = callback;
            logger.debug("Created GetAccessToken task for parser");
            this.reader = FitbitSource.getInstance();
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected com.github.scribejava.core.model.OAuth2AccessToken doInBackground(String... code) {
            // Any failure of the exchange is logged and turned into null, which onPostExecute
            // reports as result 2.
            com.github.scribejava.core.model.OAuth2AccessToken maybeAccessToken = null;
            try {
                maybeAccessToken = reader.getService().getAccessToken(code[0]);
            } catch (IOException|InterruptedException|ExecutionException e) {
                logger.debug("Couldn't get the access token " + e);
            }
            return maybeAccessToken;
        }

        @Override
        protected void onPostExecute(com.github.scribejava.core.model.OAuth2AccessToken result) {
            super.onPostExecute(result);
            logger.debug("Got access token");
            // AsyncTask runs onPostExecute on the main thread, so persisting the token and
            // scheduling the job happen there after the network call has finished.
            if (result != null) {
                Uri oat = reader.persistToken(result);
                FitbitApiReaderJob.scheduleJob(AppContext.getContext());
                callback.sendResultWithUri(1, oat);
            } else {
                logger.error("Didn't get all the information to persist the token - show warning");
                callback.sendResult(2);
            }
        }
    }
}
