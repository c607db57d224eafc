/*
 * Handles the reply to a profile download. On success it inserts the body as a new profile row,
 * named after the last path segment of the inherited uri and tagged with the device language. It
 * then registers each ui_reference found in the profile's observation_profile array under that
 * name and signals completion. On failure it logs the response code and reports an error carrying
 * the request URL.
 */
package app.bradatec.sync.task;

import android.content.ContentValues;
import android.content.Intent;

import at.ac.valvorix.commons.measurement.measurementhelpers.CustomProfileHelper;

import java.io.IOException;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import app.bradatec.config.AppContext;
import app.bradatec.sync.BradatecCallback;
import at.ac.valvorix.diabcare.provider.ObservationProfileContract;

public class ProfileDownloadTask extends BradatecCallback {
    private final static Logger LOG = LoggerFactory.getLogger(ProfileDownloadTask.class);

    public ProfileDownloadTask(Intent origIntent) {
        super(origIntent);
    }

    /**
     * Each array item is handled on its own: an item without ui_reference is skipped and the rest
     * are still registered. A body that is not a JSON object with an observation_profile array is
     * only logged.
     */
    private void rememberUiReferences(String profile_json, String profileName) {
        LOG.debug("Remember any ui reference for " + profileName);
        try {
            JSONObject json = new JSONObject(profile_json);
            JSONArray array = json.getJSONArray("observation_profile");
            for (int i = 0; i < array.length(); i++) {
                try {
                    JSONObject itemjson = array.getJSONObject(i);
                    CustomProfileHelper.rememberUiReferenceForProfile(itemjson.getString("ui_reference"), profileName);
                } catch (JSONException je) {
                    // there is no ui reference - nothing to do here
                    LOG.debug("No ui reference found for profile " + profileName);
                }
            }
        } catch (JSONException je) {
            LOG.warn("Didn't get well formed json to remember ui references for profile " + profileName);
        }
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        super.onResponse(call, response);

        if (response.isSuccessful()) {
            // add the profile to the local profile db
            ContentValues values = new ContentValues();
            values.put("content", responseBody);
            // Language code of the default locale, such as de or en, stored with the profile row.
            values.put("locale", Locale.getDefault().getLanguage() );
            values.put("name", uri.getLastPathSegment() );
            AppContext.getContext().getContentResolver().insert(ObservationProfileContract.ProfileTable.CONTENT_URI, values);

            LOG.debug("Inserted the profile from the network: " + uri);

            // remember any refercence to a ui template connected to any measurement in this profile
            rememberUiReferences(responseBody, uri.getLastPathSegment());

            sendCompletion();

        } else {
            LOG.error("Unsuccessful response while downloading profile definition ({}):  {}", responseCode, uri);
            sendError(null, call.request().url().toString());
        }
    }
}
