/*
 * Walks the source and device rows behind each given URI. For each row that holds a connection
 * key, it obtains an OtrReader within nine seconds, fetches that connection's measurements and
 * passes them to a MeasurementPersister. The inherited cancelled flag turns a run into a dry run,
 * in which data is still fetched but nothing is written. A row without a key cancels the periodic
 * OtrApiReaderJob.
 */
package at.ac.valvorix.commons.thirdparty.otr;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import app.observation.db.MeasurementPersister;
import at.ac.valvorix.commons.thirdparty.OAuthTokenTask;
import at.ac.valvorix.commons.thirdparty.ThirdPartyService;

import java.util.Collection;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OtrFetchTask extends OAuthTokenTask {

    private static final Logger logger = LoggerFactory.getLogger(OtrFetchTask.class);

    public OtrFetchTask(Context context) {
        super(context);
    }

    @Override
    protected Void doInBackground(Uri... uris) {
        for(Uri uri : uris) {
            logger.debug("Fetching data with OtrApiReader for {}", uri);
            Cursor connCur = context.getContentResolver().query(uri, null, null, null, null);
            try {
            // The cursor is closed in the finally block, even when an interrupt returns early from
            // inside the loop.
            while(connCur.moveToNext()) {
                String dtName = connCur.getString(connCur.getColumnIndex(
                        "DEVICE_TYPE"));
                String key = connCur.getString(connCur.getColumnIndex(
                        "CONNECTION"));
                String msmtType = connCur.getString(connCur.getColumnIndex(
                        "MSMT_TYPE"));
                String lastSeen = connCur.getString(connCur.getColumnIndex(
                        "LAST_SEEN"));
                logger.debug("Starting reader for device: " + dtName);
                // A row without a key does not stop the loop, and later rows are still processed.
                if (key != null) {
                    try {
                        Future<? extends ThirdPartyService> future = OtrReader.startPrefReader(this.context, msmtType);
                        // The reader future may fetch OAuth data remotely; after 9000 ms a
                        // TimeoutException skips only this row.
                        OtrReader reader = (OtrReader) future.get(9000L, TimeUnit.MILLISECONDS);
                        // The flag is read once here, so a cancel arriving later still lets the
                        // fetch run but is caught by the check before persisting.
                        reader.setDryRun(cancelled);
                        reader.setCanceller(new ThirdPartyService.TaskCanceller(this));
                        Collection measurements = reader.fetchMeasurements(key);
                        logger.debug("Got OTR measurements: " + measurements);
                        if (!cancelled) {
                            MeasurementPersister pers = new MeasurementPersister(context);
                            pers.addMeasurements(measurements);
                            // The measurement type is recorded only when the reader reports a
                            // complete fetch, and filterPersisted is applied before persist writes
                            // the collected measurements.
                            if(reader.isComplete()) pers.setMsmtType(msmtType);
                            pers.filterPersisted();
                            pers.persist();
                        } else {
                            logger.warn("Won't persist any measurements nor last seen " +
                                    "because of dry run");
                        }
                    } catch (InterruptedException e) {
                        logger.error("Couldn't fetch OTR data from the API ", e);
                        // Restoring the interrupt flag and returning ends the whole task, unlike
                        // execution or timeout errors, which move on to the next row.
                        Thread.currentThread().interrupt();
                        return null;
                    } catch (ExecutionException | TimeoutException e) {
                        logger.error("Couldn't fetch OTR data from the API ", e);
                    }
                } else {
                    // Get rid of the reader job since there's no token to use for accessing
                    // the service
                    logger.warn("Cancelling periodic OTR reader, since we don't " +
                            "hold a connection to any backend");
                    OtrApiReaderJob.cancelJob(this.context);
                }
            }
            } finally {
                connCur.close();
            }
        }
        return null;
    }
}
