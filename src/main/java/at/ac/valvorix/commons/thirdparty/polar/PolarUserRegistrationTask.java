/*
 * Registers the authorized user with the Polar AccessLink API in the background, then schedules
 * the periodic PolarApiReaderJob. doInBackground posts a JSON member id, built from the user id
 * captured by the shared token parser, signed with the access token. The resulting HTTP status is
 * handed to onPostExecute, which schedules the job.
 */
package at.ac.valvorix.commons.thirdparty.polar;

import android.annotation.TargetApi;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;

import app.bradatec.config.AppContext;

import java.io.IOException;
import java.util.concurrent.ExecutionException;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This task registers the user at the AccessLink API
 */
public class PolarUserRegistrationTask
        extends AsyncTask<com.github.scribejava.core.model.OAuth2AccessToken, Void, Integer> {

    private static final Logger LOG = LoggerFactory.getLogger(PolarUserRegistrationTask.class);

    private com.github.scribejava.core.oauth.OAuth20Service service;
    private final Uri uri;

    public PolarUserRegistrationTask(com.github.scribejava.core.oauth.OAuth20Service service, Uri uri) {

        // A null service is rejected up front, because registration cannot be signed or sent
        // without it.
        if (service == null) {
            throw new IllegalArgumentException("Must provide an OAuth Service to register a user at their api");
        }
        this.service = service;
        this.uri = uri;
    }


    @Override
    protected Integer doInBackground(com.github.scribejava.core.model.OAuth2AccessToken... params) {
        // The status stays -1 when no non-null token is passed. With several tokens, the last
        // registration's status is returned.
        int status = -1;
        for (com.github.scribejava.core.model.OAuth2AccessToken token: params){
            if (token != null) {
                status = registerUser(token,
                        ((PolarOAuthService.PolarAccessTokenParser) service.getApi().getAccessTokenExtractor()).getUserId());;
            }
        }

        return status;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    protected void onPostExecute(Integer code) {
        // The job is scheduled whatever the status, including after a failed registration or -1.
        super.onPostExecute(code);
        LOG.debug("onPostExecute: {}", code);
        // schedule the repeated synchronisation of the data to the local db
        PolarApiReaderJob.schedule(AppContext.getContext());
    }

    /**
     * Register a user with the Polar API
     *
     * @param accessToken the basic bearer token
     * @param userId      the Polar user id (only valid in the context of an application)
     */
    private int registerUser(com.github.scribejava.core.model.OAuth2AccessToken accessToken, String userId) {
        // Removing the placeholder segment makes the POST target the users collection rather than
        // a single user.
        final String endpoint = "https://www.polaraccesslink.com/v3/users/%s".replace("/%s", "");
        com.github.scribejava.core.model.OAuthRequest request = new com.github.scribejava.core.model.OAuthRequest(com.github.scribejava.core.model.Verb.POST, endpoint);

        JSONObject jsonObject = new JSONObject();
        int status = -1;
        try {
            // The member id is the user id with a KMC_ prefix. For example, 12345 becomes
            // KMC_12345, and a null id becomes KMC_null.
            jsonObject.put("member-id", "KMC_" + userId);
            // set the json object as request payload
            request.setPayload(jsonObject.toString());

            // Accept JSON; Encoding: UTF-8
            request.getHeaders().put("Content-Type", "application/json");
            request.getHeaders().put("Accept", "application/json;charset=UTF-8");
            // add bearer header
            service.signRequest(accessToken, request);
            // execute request
            com.github.scribejava.core.model.Response response = service.execute(request);
            // The HTTP code is returned whether or not the call succeeded.
            status = response.getCode();

            if (!response.isSuccessful() ) {
                switch (response.getCode()) {
                    default:
                        LOG.error("Not allowed to register user: {}", response.getCode());
                        break;
                    // 409 means the member is already registered. It is logged at info level, and
                    // its code is still returned as the status.
                    case 409:
                        LOG.info("We already have a registered user for our KMC");
                }
            }

        } catch (JSONException | InterruptedException | ExecutionException | IOException e) {
            // An exception before the response leaves the status at -1.
            LOG.error("Couldn't register user: {}", e);
        }

        return status;
    }
}
