package at.ac.valvorix.commons.droid.bradatec.observationprofile;

import android.app.IntentService;
import android.content.Intent;

import at.ac.valvorix.diabcare.provider.ObservationProfileContract;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles ACTION_PURGE from the settings screen: deletes every stored observation profile, so
 * they are downloaded again when next needed.
 */
public class ProfilePurgeService extends IntentService {

    private static final Logger LOG = LoggerFactory.getLogger(ProfilePurgeService.class);

    private static final String ACTION_PURGE = "at.ac.valvorix.commons.droid.bradatec.observationprofile.ACTION_PURGE";

    public ProfilePurgeService() {
        super(ProfilePurgeService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null && ACTION_PURGE.equals(intent.getAction())) {
            int count = getContentResolver().delete(ObservationProfileContract.ProfileTable.CONTENT_URI, null, null);
            LOG.info("Purged {} observation profiles", count);
        }
    }
}
