/*
 * Runs Polar data retrieval as a periodic, persisted JobScheduler job. schedule registers the job
 * under JOB_ID, and cancelJob removes it under the same id. On each run, onStartJob records the
 * run time, starts a PolarApiReaderTask on the step-counter device URI and reports that work
 * continues asynchronously. onStopJob cancels that task.
 */
package at.ac.valvorix.commons.thirdparty.polar;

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

public class PolarApiReaderJob
        extends JobService {
    private static final Logger LOG = LoggerFactory.getLogger(PolarApiReaderJob.class);

    /**
     * Both schedule and cancelJob use this one id, so a cancel always targets the job that
     * schedule registered.
     */
    public static final int JOB_ID = JobSchedulerHelper.encodeJobId(1000, 1000);

    private AsyncTask<Uri, Void, Void> task;

    /**
     * Cancels the periodic Polar reader job.
     */
    public static void cancelJob(Context context) {
        LOG.debug("cancel PolarApiReader job");
        ((JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE)).cancel(JOB_ID);
        LOG.debug("PolarApiReaderJob cancelled");
    }

    /**
     * Gets called when the user registered with the API
     */
    public static void schedule(Context context) {

        JobScheduler scheduler =
                (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        LOG.debug("job scheduler: " + scheduler);
        final ComponentName serviceName =
                new ComponentName(context, PolarApiReaderJob.class);
        JobInfo.Builder builder = new JobInfo.Builder(JOB_ID, serviceName);
        builder.setRequiresDeviceIdle(false);
        builder.setRequiresCharging(false);
        // Persisting keeps the periodic schedule across device reboots.
        builder.setPersisted(true);
        builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
        // The period is in milliseconds: 21600000 ms is six hours.
        builder.setPeriodic(21600000L);
        int ok = scheduler.schedule(builder.build());
        // Any other result code is ignored, and a failure is only logged, with no retry.
        switch (ok) {
            case JobScheduler.RESULT_FAILURE:
                LOG.error("Couldn't schedule periodic Polar reader job");
                break;
            case JobScheduler.RESULT_SUCCESS:
                LOG.debug("Periodic Polar reader job scheduled");
                break;
        }
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        LOG.debug(".onStartJob: " + params.getJobId());

        JobStatisticActivity.saveLastRun(params.getJobId());
        // The task receives this service and the job parameters before it executes, so it can act
        // on this job run from its background thread.
        PolarApiReaderTask task = new PolarApiReaderTask(this.getApplicationContext());
        task.startJob(this, params);
        // The task queries the device-management provider under this URI, which is the content URI
        // with the step-counter measurement type appended as a path segment.
        this.task = task.execute(SrcDevMgmtContract.SrcDevMgmtColumns.CONTENT_URI.buildUpon()
                .appendPath(MdcDevSpecProfileVndAitStepcounter.MSMT_TYPE).build());

        // Returning true tells the scheduler that work is still running after this method returns.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        LOG.debug(".onStopJob: " + params.getJobId());
        // task is null if the scheduler stops the job before onStartJob stored it. Returning true
        // asks the scheduler to reschedule the job.
        if (task != null) {
            task.cancel(true);
        }
        return true;
    }
}
