/*
 * Runs the Fitbit fetch as a JobScheduler job. scheduleJob registers a persisted periodic job
 * under JOB_ID and cancelJob removes it. Each run records its start time, hands the job parameters
 * to a FitbitReaderTask and executes it on the device list URI for the step-counter measurement
 * type. The running task is kept in a field so a stop request from the system can cancel it.
 */
package at.ac.valvorix.commons.thirdparty.fitbit;

import android.app.AlarmManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import app.jobs.JobSchedulerHelper;

import at.ac.valvorix.commons.ble.provider.SrcDevMgmtContract;
import at.ac.valvorix.commons.droid.gui.JobStatisticActivity;
import at.ac.valvorix.commons.measurement.measurementhelpers.MdcDevSpecProfileVndAitStepcounter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A periodic job that fetches data from a remote Fitbit backend
 */
public class FitbitApiReaderJob extends JobService {

  private static final Logger LOG = LoggerFactory.getLogger(FitbitApiReaderJob.class);

  /**
   * Set in onStartJob and read in onStopJob; it refers to the task of the latest run.
   */
  private AsyncTask<Uri, Void, Void> readerTask;


  public static final int JOB_ID = JobSchedulerHelper.encodeJobId(2000, 1000);


  public static void cancelJob(final Context context) {
    LOG.debug("cancel job");
    JobScheduler jobScheduler =
        (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
    // Removes the job by JOB_ID; JobScheduler ignores an id with no scheduled job.
    jobScheduler.cancel(JOB_ID);
    LOG.debug("FitbitApiReaderJob cancelled");
  }

  public static void scheduleJob(final Context context) {
    LOG.debug("schedule job");
    JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
    LOG.debug("job scheduler: " + scheduler);
    JobInfo.Builder builder = new JobInfo.Builder(JOB_ID,
                                                  new ComponentName(context,
                                                                    FitbitApiReaderJob.class));

    // Runs on any network, idle or not, charging or not, and survives reboots. It repeats every
    // six hours: 6 × 3,600,000 ms = 21,600,000 ms. Scheduling again under the same JOB_ID replaces
    // the earlier job.
    builder.setRequiresDeviceIdle(false)
           .setRequiresCharging(false)
           .setPersisted(true)
           .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
           .setPeriodic(AlarmManager.INTERVAL_HOUR * 6);


    switch (scheduler.schedule(builder.build())) {
      case JobScheduler.RESULT_FAILURE:
        LOG.error("Couldn't schedule periodic Fitbit reader job");
        break;
      case JobScheduler.RESULT_SUCCESS:
        LOG.debug("Periodic Fitbit reader job scheduled");
        break;
    }
  }

  @Override
  public boolean onStartJob(JobParameters params) {
    LOG.debug(".onStartJob: " + params.getJobId());

    JobStatisticActivity.saveLastRun(params.getJobId());

    FitbitReaderTask readerTask = new FitbitReaderTask(getApplicationContext());
    readerTask.startJob(this, params);

    // execute returns the task itself, so the field holds the running task. Returning true tells
    // the system the work continues in the background.
    this.readerTask = readerTask.execute(SrcDevMgmtContract.SrcDevMgmtColumns.CONTENT_URI.buildUpon()
                                                               .appendPath(
                                                                   MdcDevSpecProfileVndAitStepcounter.MSMT_TYPE)
                                                               .build());
    return true;
  }

  @Override
  public boolean onStopJob(JobParameters params) {
    LOG.debug(".onStopJob: " + params.getJobId());

    // Cancels the task with interruption. Returning true asks the system to reschedule the stopped
    // run.
    if (readerTask != null) readerTask.cancel(true);

    return true;
  }


}
