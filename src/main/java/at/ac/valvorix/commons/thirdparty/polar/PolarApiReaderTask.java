/*
 * Reads Polar measurements in the background for every device row found under each given URI. For
 * each row with a connection id, it waits for a PolarIntegration reader and marks it as a dry run
 * when the task is already cancelled. It then fetches measurements and, unless cancelled, persists
 * them through MeasurementPersister. A row without a connection cancels the periodic
 * PolarApiReaderJob.
 */
package at.ac.valvorix.commons.thirdparty.polar;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import app.observation.db.MeasurementPersister;
import at.ac.valvorix.commons.thirdparty.OAuthTokenTask;
import at.ac.valvorix.commons.thirdparty.ThirdPartyService;

import java.util.Collection;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PolarApiReaderTask
        extends OAuthTokenTask {
    private static final Logger LOG = LoggerFactory.getLogger(PolarApiReaderTask.class);

    public PolarApiReaderTask(Context context) {
        super(context);
    }

    @Override
    protected Void doInBackground(Uri... params) {
        for (Uri uri : params) {
            LOG.debug("Fetching data with PolarApiReader for {}", uri);
            Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
            try {
            // Each row describes one device with its type, connection id and measurement type.
            while (cursor.moveToNext()) {
                String deviceType = cursor
                        .getString(cursor.getColumnIndex("DEVICE_TYPE"));
                String connectionId = cursor
                        .getString(cursor.getColumnIndex("CONNECTION"));
                String msmtType = cursor
                        .getString(cursor.getColumnIndex("MSMT_TYPE"));
                LOG.debug("Starting reader for device: " + deviceType);
                if (connectionId != null) {
                    try {
                        // Blocks for at most 9000 ms (9 s) while the reader is built for this
                        // measurement type. A timeout skips only this row.
                        PolarIntegration polar = (PolarIntegration) PolarIntegration.startPrefReader(context, msmtType).get(9000L, TimeUnit.MILLISECONDS);
                        // A task that is already cancelled still retrieves data, but in dry-run
                        // mode.
                        polar.setDryRun(cancelled);
                        polar.setCanceller(new ThirdPartyService.TaskCanceller(this));
                        Collection measurements = polar.retrieveMeasurements(connectionId);
                        LOG.debug("Got polar measurements: " + measurements);
                        // cancelled is checked again because the task can be cancelled while
                        // measurements are being retrieved.
                        if (!cancelled) {
                            MeasurementPersister persister = new MeasurementPersister(context);
                            persister.addMeasurements(measurements);

                            // The measurement type is recorded on the persister only when the
                            // reader reports a complete retrieval.
                            if (polar.isComplete()) {
                                persister.setMsmtType(msmtType);
                            }

                            // Measurements that are already stored are filtered out before
                            // persisting, so repeated runs do not store duplicates.
                            persister.filterPersisted();
                            persister.persist();
                        } else {
                            LOG.warn("Won't persist any measurements nor last seen because of dry run");
                        }

                    } catch (InterruptedException e) {
                        LOG.error("Couldn't fetch Polar data from the API ", e);
                        // The interrupt flag is restored and the whole task ends, so any remaining
                        // rows and URIs are skipped.
                        Thread.currentThread().interrupt();
                        return null;
                    } catch (ExecutionException | TimeoutException e) {
                        LOG.error("Couldn't fetch Polar data from the API ", e);
                    }
                } else {
                    LOG.warn("Cancelling periodic Polar reader, since we don't " +
                            "hold a connection to any backend");
                    // The loop still continues, so other rows that do have a connection are still
                    // read in this run.
                    PolarApiReaderJob.cancelJob(context);
                }
            }
            } finally {
                // The cursor is closed in finally, even when the task returns early after an
                // interrupt.
                cursor.close();
            }
        }
        return null;
    }
}
