/*
 * Handles the measurement list delivered by a reader. It sorts the list by timestamp unless told
 * not to, then passes either all measurements or only the latest to the activity, depending on the
 * multi-measurement setting. A null or empty list is instead reported as nothing to persist
 * through a new MeasurementPreProcessReceiver. After either branch, nfcBusy is set back to false.
 */
package at.ac.valvorix.diabcare.nfc2;

import android.os.Bundle;
import android.os.Handler;

import at.ac.valvorix.commons.droid.application.config.ApplicationConfigPreferences;
import at.ac.valvorix.commons.measurement.Measurement;

import java.util.ArrayList;
import java.util.Collections;

class MeasurementRunnable implements Runnable
{

    MeasurementRunnable(NFCAwareActivity.MCeslIntegrationLibReaderReceiver receiver, Bundle data, ArrayList msmts) {
        this.receiver = receiver;
        this.data = data;
        this.msmts = msmts;
    }

    final NFCAwareActivity.MCeslIntegrationLibReaderReceiver receiver;
    final Bundle data;
    final ArrayList msmts;

    @Override
    public void run()
    {

        // Sorting defaults to true when the bundle lacks the flag.
        boolean sortByTimestamp = data.getBoolean("at.ac.valvorix.pocDroid.mCesl.EXTRA_SORT_RESULT", true);

        NFCAwareActivity.LOG.debug("Received Msmts: " + msmts);

        if(msmts != null && !msmts.isEmpty()) //SUCCESS
        {

            // Sorts the list passed in place, so the caller's list is reordered as well.
            if(sortByTimestamp) Collections.sort(msmts, Measurement.getTimestampComparator());

            if(ApplicationConfigPreferences.isNfcMultiMeasurement())
            {

                NFCAwareActivity.LOG.debug("Processing all msmts");

                receiver.nfcAwareActivity.onMeasurementsAvailable(msmts);
            }
            else
            {

                NFCAwareActivity.LOG.debug("Processing only latest msmts");

                receiver.nfcAwareActivity.onMeasurementsAvailable(Measurement.getLatest(msmts));
            }

        }
        else //MSMTS ISSUES
        {

            NFCAwareActivity.LOG.info("No msmts received despite status finished successfully");

            // A null or empty list is passed to MeasurementPreProcessReceiver as none to persist,
            // with the service invoke id.
            Bundle mailBundle = new Bundle();
            // The bundle carries the next invoke id from the receiver, so the pre-process receiver
            // can tell this result apart from others.
            mailBundle.putInt("at.ac.valvorix.diabcare.nfc2.NFCAwareActivity.MeasurementPreProcessReceiver.InvokeId", receiver.mServiceInvokeId.next());

            receiver.nfcAwareActivity.new MeasurementPreProcessReceiver(new Handler()).send(NFCAwareActivity.MeasurementPreProcessReceiver.RESULT_NONE_TO_PERSIST, mailBundle);
        }

        //Unlock nfcBusy

        receiver.nfcAwareActivity.nfcBusy = false;
    }
}
