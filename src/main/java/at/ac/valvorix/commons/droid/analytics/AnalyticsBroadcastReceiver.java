/*
 * Receives analytics broadcasts and passes them to PiwikAnalytics, taking the payload from the
 * intent's data URI. Events map the URI's authority, fragment and query to category, action and
 * value. Exceptions become a new Exception whose message is built from the URI. Nothing is
 * recorded until PiwikAnalytics has a tracker, because its methods return early without one.
 */
package at.ac.valvorix.commons.droid.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import app.analytics.Analytics;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AnalyticsBroadcastReceiver extends BroadcastReceiver {

    private static final Logger log = LoggerFactory.getLogger(AnalyticsBroadcastReceiver.class);

    @Override
    public void onReceive(Context context, Intent intent) {
        log.debug("onReceive: " + intent.toUri(Intent.URI_INTENT_SCHEME));

        try {
            Uri data = intent.getData();
            // An IllegalArgumentException raised while classifying or handling the intent is
            // caught below and logged, so that broadcast ends without tracking.
            switch(Analytics.typeOf(intent)) {
                case EVENT:
                    log.debug("Received event");
                    if(data != null) {
                        PiwikAnalytics.trackEventWithValue(data.getAuthority(), data.getFragment(), data.getQuery());
                    }
                    break;
                case EXCEPTION:
                    log.debug("Received exception");
                    if(data != null) {
                        StringBuilder b = new StringBuilder();
                        // For authority Login and fragment failed the message becomes
                        // Login:failed; the query is left out.
                        b.append(data.getAuthority()).append(":").append(data.getFragment());
                        PiwikAnalytics.trackException(new Exception(b.toString()));
                    }
                    break;
                default:
                    log.warn("Unknown data - neither event nor exception: " + data);
            }
        } catch (IllegalArgumentException e) {
            log.error("Couldn't handle analytics broadcast: not a valid type");
        }

    }

}
