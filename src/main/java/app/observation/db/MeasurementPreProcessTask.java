/*
 * Runs on an AsyncTask worker thread: incoming measurements pass a TimeConstraint filter, then
 * MeasurementPersister.filterPersisted drops any whose uuid is already stored, and nothing is
 * written. onPostExecute, on the main thread, parks the remaining collection in MeasurementBundler
 * and sends only the returned container id to the receiver. Result code 0 means at least one
 * measurement is left and 1 means none is.
 */
package app.observation.db;

import android.os.AsyncTask;
import android.os.Bundle;

import app.observation.bundle.MeasurementBundler;
import app.bradatec.config.AppContext;
import at.ac.valvorix.commons.measurement.Measurement;
import at.ac.valvorix.commons.measurement.constraints.ConstraintFilter;
import at.ac.valvorix.commons.measurement.constraints.TimeConstraint;
import at.ac.valvorix.diabcare.nfc2.NFCAwareActivity;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This pre processes the incoming measurement
 * <p/>
 * Steps handled:
 * - filter the measurements by a time constraint
 * - filter out all duplicates that have been persisted to the provider
 */
public class MeasurementPreProcessTask extends AsyncTask<Measurement, Void, Collection<Measurement>> {
    private final static Logger log = LoggerFactory.getLogger(MeasurementPreProcessTask.class);

    /**
     * May be null; results are then logged and dropped.
     */
    private final NFCAwareActivity.MeasurementPreProcessReceiver receiver;

    public MeasurementPreProcessTask(NFCAwareActivity.MeasurementPreProcessReceiver receiver) {
        this.receiver = receiver;
    }

    @Override
    protected Collection<Measurement> doInBackground(Measurement... measurements) {
        log.debug("Processing {} msmts", measurements != null ? measurements.length : 0);

        ConstraintFilter filter = ConstraintFilter.of(Arrays.asList(measurements));

        // Filtering comes before getMeasurements, whose list is what reaches the persister.
        filter.filter(TimeConstraint.create());

        final List<Measurement> m = filter.getMeasurements();

        MeasurementPersister persister = new MeasurementPersister(AppContext.getContext());

        persister.addMeasurements(m)
                .filterPersisted();

        // The persister's own collection is returned, without persisting anything.
        return persister.getMeasurements();
    }

    @Override
    protected void onPostExecute(Collection<Measurement> measurements) {
        super.onPostExecute(measurements);

        // Example: three measurements arrive, two are already stored, one is left, so code 0 is
        // sent; if all three were stored, code 1 is sent.
        if (measurements.size() > 0) {
            sendToReceiver(0, measurements);
        } else {
            sendToReceiver(1, measurements);
        }
    }

    private void sendToReceiver(int resultCode, Collection<Measurement> measurements) {
        log.debug("sendToReceiver: {}", resultCode);

        if (receiver != null) {
            Bundle extra = new Bundle();
            // Even an empty collection is stored, so the receiver gets a container id for both
            // codes.
            extra.putInt(Measurement.EXTRA_MSMT_CONTAINER_ID, MeasurementBundler.store(measurements));

            log.debug("Sending to receiver: {}", resultCode);

            receiver.send(resultCode, extra);
        } else {
            log.warn("Dropping msmt on the floor - No receiver set");
        }
    }
}
