/*
 * Reads Withings steps in the background for each device-management URI it is given, as an
 * OAuthTokenTask. Each row read by the cursor is checked with isDayAfterLastSeen; a passing row
 * gets a reader through WithingsReader.submitReader, bounded by a timeout. It fetches measurements
 * with the row's stored token and hands them to a MeasurementPersister unless the task was
 * cancelled. A row without a connection cancels the periodic WithingsApiReaderJob. The context and
 * cancelled fields come from OAuthTokenTask.
 */
package at.ac.valvorix.commons.thirdparty.withings;

import android.annotation.TargetApi;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;

import at.ac.valvorix.commons.droid.util.Iso8601Utils;
import at.ac.valvorix.commons.measurement.Measurement;
import at.ac.valvorix.commons.thirdparty.OAuthTokenTask;
import at.ac.valvorix.commons.thirdparty.ThirdPartyService;

import app.observation.db.MeasurementPersister;

import java.util.Collection;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Task to read Withings
 *
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class WithingsReaderTask extends OAuthTokenTask {
    private static final Logger LOGGER = LoggerFactory.getLogger(WithingsReaderTask.class);

    public WithingsReaderTask(Context context) {
        super(context);
    }

    /**
     * Fetches the measurements from withings api
     *
     * @param uris uris of the devices to read
     * @return always null
     */
    @Override
    protected Void doInBackground(Uri... uris) {
        for (Uri uri : uris) {
            LOGGER.debug("Fetching data with WithingsApiReader for {}", uri);

            // The cursor is closed in the finally block, including when the loop returns early on
            // an interrupt.
            Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
            try {
            while (cursor.moveToNext()) {
                String deviceType = cursor.getString(cursor.getColumnIndex("DEVICE_TYPE"));
                final String token = cursor.getString(cursor.getColumnIndex("CONNECTION"));
                String msmtType = cursor.getString(cursor.getColumnIndex("MSMT_TYPE"));
                final String lastSeen = cursor.getString(cursor.getColumnIndex("LAST_SEEN"));

                // A row that fails this check is skipped without any network call.
                if (ThirdPartyService.isDayAfterLastSeen(lastSeen)) {
                    LOGGER.debug("Starting reader for device: " + deviceType + " with connection: " + token);

                    if (token == null) {
                        LOGGER.warn("Cancelling periodic withings reader, since we don't hold a connection to any backend");
                        // Only the periodic job is cancelled; this run still goes on with the
                        // remaining rows.
                        WithingsApiReaderJob.cancelJob(context);
                    } else {

                        try {
                            // The 9000 ms budget is handed to WithingsReaderFuture.get. There it
                            // is shared by up to three OAuth lookups.
                            WithingsReader withingsApiReader = (WithingsReader) WithingsReader.submitReader(context, msmtType).get(9000, TimeUnit.MILLISECONDS);
                            // The reader is linked to this task through a TaskCanceller.
                            withingsApiReader.setCanceller(new ThirdPartyService.TaskCanceller(this));
                            Iso8601Utils iso8601Utils = Iso8601Utils.getInstance();
                            // lastSeen is parsed only when the row has one; otherwise null is
                            // passed.
                            Collection<Measurement> measurements = withingsApiReader.fetchMeasurements(token, lastSeen != null ? iso8601Utils.parseDate(lastSeen) : null);
                            LOGGER.debug("Got withings measurements: " + measurements);

                            // When the task was cancelled, the fetched measurements are dropped
                            // and nothing is written.
                            if (! cancelled) {
                                final MeasurementPersister measurementPersister = new MeasurementPersister(context);
                                measurementPersister.addMeasurements(measurements);

                                // The measurement type is handed to the persister only when the
                                // reader reports itself complete.
                                if (withingsApiReader.isComplete()) {
                                    measurementPersister.setMsmtType(msmtType);
                                }
                                // filterPersisted runs before persist, on the measurements already
                                // added.
                                measurementPersister.filterPersisted();
                                measurementPersister.persist();
                            } else {
                                LOGGER.warn("Won't persist any measurements nor last seen because of dry run");
                            }

                        } catch (InterruptedException e) {
                            // An interrupt ends the run; the flag is kept for the caller.
                            e.printStackTrace();
                            Thread.currentThread().interrupt();
                            return null;
                        } catch (ExecutionException | TimeoutException e) {
                            // Missing OAuth data or a timeout skips only this row; the loop goes
                            // on with the next one.
                            e.printStackTrace();
                        }
                    }
                } else {
                    LOGGER.debug("Already read withings api for the previous days");
                }
            }
            } finally {
                cursor.close();
            }
        }
        // The result is delivered only through what was persisted.
        return null;
    }
}
