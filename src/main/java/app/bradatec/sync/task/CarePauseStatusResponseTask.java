/*
 * Derives the care-pause flag from an event-list response. On success it looks only at the first
 * element of the "event" array. It sets ApplicationConfigPreferences.setCarePause(true) only when
 * that event's action ends with the CARE_PAUSE action name and its status equals CONFIRMED,
 * ignoring case. Any other first event clears the flag. An empty array leaves the flag untouched,
 * and JSON errors or unsuccessful statuses go to sendError.
 */
package app.bradatec.sync.task;

import android.content.Intent;

import at.ac.valvorix.commons.droid.application.config.ApplicationConfigPreferences;
import at.ac.valvorix.diabcare.provider.EventContract;
import app.bradatec.sync.BradatecCallback;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CarePauseStatusResponseTask extends BradatecCallback {

    private static final Logger logger = LoggerFactory
            .getLogger(CarePauseStatusResponseTask.class);

    public CarePauseStatusResponseTask(Intent intent) {
        super(intent);
    }

    @Override
    public void onResponse(final Call call, final Response response) throws IOException {
        super.onResponse(call, response);
        if (response.isSuccessful()) {
            try {
                final JSONObject root = new JSONObject(responseBody);
                final JSONArray events = root.getJSONArray("event");
                if (events.length() > 0) {
                    // Index 0 is taken as the latest event, so the order the server sends decides
                    // which event counts.
                    final JSONObject latest = events.getJSONObject(0);
                    // getString throws JSONException when a key is missing. That skips the
                    // preference update and reports an error instead.
                    final String evtAction = latest.getString("action");
                    final String status = latest.getString("status");
                    // Matching by suffix lets an action with any prefix still count as a care
                    // pause. The status is compared with the enum constant's name,
                    // case-insensitively.
                    if ((evtAction != null) && (evtAction.endsWith(EventContract.EventType.CARE_PAUSE.actionName))) {
                        if (EventContract.EventStatus.CONFIRMED.name().equalsIgnoreCase(status)) {
                            logger.debug("Latest event is a confirmed 'care.pause' - care pause SET");
                            ApplicationConfigPreferences.setCarePause(true);
                        } else {
                            logger.debug("Latest care event is: " + evtAction);
                            ApplicationConfigPreferences.setCarePause(false);
                        }
                    } else {
                        logger.debug("Latest care event is: " + evtAction);
                        ApplicationConfigPreferences.setCarePause(false);
                    }
                } else {
                    // With no events, the stored care-pause flag is neither set nor cleared.
                    logger.debug("No events for given sensor");
                }

            } catch (JSONException e) {
                sendError(e, call.request().toString());
            }
        } else {
            final String message = "Couldn't download the list of events successfully! Response code {}";
            logger.error(message, responseCode);
            sendError(null, call.request().toString());
        }
    }
}
