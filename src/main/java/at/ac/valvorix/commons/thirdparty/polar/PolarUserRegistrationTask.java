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
        extends AsyncTask<e.a.a.a.f.a_2, Void, Integer> {

    private static final Logger LOG = LoggerFactory.getLogger(PolarUserRegistrationTask.class);

    private e.a.a.a.g.a_2 service;
    private final Uri uri;

    public PolarUserRegistrationTask(e.a.a.a.g.a_2 service, Uri uri) {

        // A missing service fails here on the calling thread rather than later in the background.
        if (service == null) {
            throw new IllegalArgumentException("Must provide an OAuth Service to register a user at their api");
        }
        this.service = service;
        this.uri = uri;
    }


    @Override
    protected Integer doInBackground(e.a.a.a.f.a_2... params) {
        // The task returns -1 when no non-null token is given or the request throws. With several
        // tokens, the last status wins.
        int status = -1;
        for (e.a.a.a.f.a_2 token: params){
            if (token != null) {
                // The cast requires the service's parser to be PolarAccessTokenParser. The id is
                // whatever that parser last extracted.
                status = registerUser(token,
                        ((PolarOAuthService.PolarAccessTokenParser) service.l().b()).getUserId());;
            }
        }

        return status;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    protected void onPostExecute(Integer code) {
        // The job is scheduled whatever the status, including failures and 409.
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
    private int registerUser(e.a.a.a.f.a_2 accessToken, String userId) {
        // The replace strips the id placeholder, so the POST goes to the users collection itself.
        final String endpoint = "https://www.polaraccesslink.com/v3/users/%s".replace("/%s", "");
        e.a.a.a.f.c_2 request = new e.a.a.a.f.c_2(e.a.a.a.f.h_2.POST, endpoint);

        JSONObject jsonObject = new JSONObject();
        int status = -1;
        try {
            // The id gets a prefix, for example 12345 becomes "KMC_12345".
            jsonObject.put("member-id", "KMC_" + userId);
            // set the json object as request payload
            request.a(jsonObject.toString());

            // Accept JSON; Encoding: UTF-8
            request.f().put("Content-Type", "application/json");
            request.f().put("Accept", "application/json;charset=UTF-8");
            // add bearer header
            service.a(accessToken, request);
            // execute request
            e.a.a.a.f.f_2 response = service.a(request);
            // The HTTP status is returned even when the request was not successful.
            status = response.b();

            // 409 means the member is already registered, so it is logged only at info level and
            // still returned as 409.
            if (!response.d() ) {
                switch (response.b()) {
                    default:
                        LOG.error("Not allowed to register user: {}", response.b());
                        break;
                    case 409:
                        LOG.info("We already have a registered user for our KMC");
                }
            }

        } catch (JSONException | InterruptedException | ExecutionException | IOException e) {
            LOG.error("Couldn't register user: {}", e);
        }

        return status;
    }
}
