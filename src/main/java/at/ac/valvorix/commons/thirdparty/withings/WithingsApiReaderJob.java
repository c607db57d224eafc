/*
 * Runs a Withings step read about every six hours through the Android JobScheduler. scheduleJob
 * registers a persisted periodic job that needs some network connection. When the system starts
 * the job, onStartJob records the run and starts a WithingsReaderTask on the device-management
 * rows for the step-counter measurement type. It returns true so the job stays active while the
 * task works in the background. onStopJob cancels that task through the shared readerTask field
 * and asks for a reschedule.
 */
package at.ac.valvorix.commons.thirdparty.withings;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import at.ac.valvorix.commons.ble.provider.SrcDevMgmtContract;
import at.ac.valvorix.commons.droid.gui.JobStatisticActivity;
import at.ac.valvorix.commons.measurement.measurementhelpers.MdcDevSpecProfileVndAitStepcounter;

import app.jobs.JobSchedulerHelper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Job which invokes {@link WithingsReaderTask} for each of the withings devices
 */
public class WithingsApiReaderJob extends JobService {
    private static final Logger LOGGER = LoggerFactory.getLogger(WithingsApiReaderJob.class);
    /**
     * scheduleJob and cancelJob use the same id, so scheduling again replaces the pending job
     * instead of adding a second one.
     */
    public static final int JOB_ID = JobSchedulerHelper.encodeJobId(3000, 1000);
    /**
     * Set in onStartJob and read in onStopJob; it stays null if the system stops this instance
     * before any start.
     */
    private AsyncTask<Uri, Void, Void> readerTask;

    public static void cancelJob(Context context) {
        LOGGER.debug("cancel job");

        JobScheduler jobScheduler = (JobScheduler) context.getSystemService(JOB_SCHEDULER_SERVICE);
        jobScheduler.cancel(JOB_ID);

        LOGGER.debug("WithingsApiReaderJob cancelled");
    }

    public static void scheduleJob(Context context) {
        LOGGER.debug("schedule job");

        JobScheduler jobScheduler = (JobScheduler) context.getSystemService(JOB_SCHEDULER_SERVICE);
        LOGGER.debug("job scheduler: " + jobScheduler);
        
        JobInfo.Builder builder = new JobInfo.Builder(JOB_ID,
                new ComponentName(context, WithingsApiReaderJob.class));

        // A persisted job survives a device reboot, and NETWORK_TYPE_ANY holds the job back until
        // some network connection is available.
        builder.setRequiresDeviceIdle(false)
               .setRequiresCharging(false)
               .setPersisted(true)
               .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
               .setPeriodic(6 * 60 * 60 * 1000L); // 6 hours



        final int result = jobScheduler.schedule(builder.build());

        switch (result) {
            case JobScheduler.RESULT_SUCCESS:
                LOGGER.debug("Periodic Withings reader job scheduled");
                break;
            case JobScheduler.RESULT_FAILURE:
                LOGGER.error("Couldn't schedule periodic Withings reader job");
                break;
        }
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        LOGGER.debug(".onStartJob: " + params.getJobId());
        // The run is recorded before the task starts, so a run whose task later fails still
        // counts.
        JobStatisticActivity.saveLastRun(params.getJobId());

        WithingsReaderTask withingsReaderTask = new WithingsReaderTask(getApplicationContext());
        withingsReaderTask.startJob(this, params);

        // The URI is CONTENT_URI with MSMT_TYPE appended as the last path segment. execute returns
        // the task itself, which is kept so onStopJob can cancel it.
        readerTask = withingsReaderTask.execute(SrcDevMgmtContract.SrcDevMgmtColumns.CONTENT_URI.buildUpon()
                .appendPath(MdcDevSpecProfileVndAitStepcounter.MSMT_TYPE).build());

        // Returning true tells JobScheduler the work continues after this method returns.
        return true; // we're still processing
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        LOGGER.debug(".onStopJob: " + params.getJobId());

        if (readerTask != null) {
            // cancel(true) may interrupt the background thread; WithingsReaderTask ends its run
            // when it catches InterruptedException.
            readerTask.cancel(true);
        }

        return true; // reschedule if stopped
    }
}
