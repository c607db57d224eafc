/*
 * Background task that queries device rows for each given URI and pulls Fitbit measurements for
 * every row that has a connection identifier. For each such row it waits up to 9 seconds for a
 * FitbitSource and fetches measurements through it. Unless the task was cancelled, it hands the
 * measurements to a MeasurementPersister. A row without a connection cancels the periodic reader
 * job instead.
 */
package at.ac.valvorix.commons.thirdparty.fitbit;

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

public class FitbitReaderTask extends OAuthTokenTask {

  private static final Logger LOG = LoggerFactory.getLogger(FitbitReaderTask.class);

  public FitbitReaderTask(final Context context) {
    super(context);
  }

  @Override
  protected Void doInBackground(
      final Uri... params) {

    for (Uri paramUri : params) {

      LOG.debug("Fetching data with FitbitApiReader for {}", paramUri);

      Cursor devices = this.context.getContentResolver().query(paramUri,
                                                               null,
                                                               null,
                                                               null,
                                                               null);

      try {
      // The loop stops at the last row or as soon as the task is cancelled. The finally block
      // closes the cursor on every path, including exceptions.
      while (devices.moveToNext() && !isCancelled()) {
        String deviceType = devices.getString(devices.getColumnIndex("DEVICE_TYPE"));
        String connectionIdentifier =
            devices.getString(devices.getColumnIndex("CONNECTION"));
        String msmtType = devices.getString(devices.getColumnIndex("MSMT_TYPE"));
        devices.getString(devices.getColumnIndex("LAST_SEEN"));

        LOG.debug("Starting reader for device: " + deviceType);

        if (connectionIdentifier != null) {

          try {
            // If the source is not ready within 9000 ms, a TimeoutException is thrown. It is
            // logged below, and the loop moves on to the next row.
            FitbitSource service =
                (FitbitSource) FitbitSource.submitPrefReader(context, msmtType).get(9000L,
                                                                                    TimeUnit.MILLISECONDS);
            // The task's cancelled flag becomes the source's dry-run setting. The canceller lets
            // the source see this task's cancellation while it fetches.
            service.setDryRun(cancelled);
            service.setCanceller(new ThirdPartyService.TaskCanceller(this));

            Collection containers =
                service.fetchMeasurements(connectionIdentifier);

            LOG.debug("Got fitbit measurements: " + containers);

            // Persisting happens only when not cancelled. The measurement type is set only when
            // the source reports its fetch complete. filterPersisted always runs on the added
            // measurements before persist.
            if (!cancelled) {
              MeasurementPersister persister = new MeasurementPersister(this.context);
              persister.addMeasurements(containers);
              if (service.isComplete()) {
                persister.setMsmtType(msmtType);
              }
              persister.filterPersisted();
              persister.persist();
            } else {
              LOG.warn("Won't persist any measurements nor last seen because of dry run");
            }
          } catch (InterruptedException | ExecutionException | TimeoutException e) {
            LOG.error("Couldn't fetch Fitbit data from the API ", e);
          }
        } else {
          // Cancelling the job does not end this loop, so any remaining rows are still processed.
          LOG.warn(
              "Cancelling periodic fitbit reader, since we don't hold a connection to any backend");
          FitbitApiReaderJob.cancelJob(this.context);
        }
      }
      } finally {
        devices.close();
      }
    }
    return null;
  }


}
