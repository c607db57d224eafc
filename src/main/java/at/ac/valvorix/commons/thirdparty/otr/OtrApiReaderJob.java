/*
 * Runs the OTR fetch as a periodic JobScheduler job. scheduleJob registers an hourly, persisted
 * job that needs any network, and cancelJob removes it by the same JOB_ID. Each run records itself
 * through JobStatisticActivity.saveLastRun and then hands the work to an OtrFetchTask on the
 * glucose measurement type URI. onStopJob cancels that task.
 */
package at.ac.valvorix.commons.thirdparty.otr;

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
import at.ac.valvorix.commons.measurement.measurementhelpers.MdcDevSpecProfileGlucose;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OtrApiReaderJob extends JobService {

    private static final Logger logger = LoggerFactory.getLogger(OtrApiReaderJob.class);
    public static final int JOB_ID = JobSchedulerHelper.encodeJobId(4000, 1000);
    private AsyncTask<Uri, Void, Void> fetchTask;

    public static void cancelJob(Context context) {
        logger.debug("cancel job");
        JobScheduler js = (JobScheduler) context.getSystemService(JOB_SCHEDULER_SERVICE);
        js.cancel(OtrApiReaderJob.JOB_ID);
        logger.debug("OtrApiReaderJob cancelled");
    }

    public static void scheduleJob(Context context) {
        logger.debug("schedule job");
        JobScheduler js =
                (JobScheduler) context.getSystemService(JOB_SCHEDULER_SERVICE);
        logger.debug("job scheduler: " + js);
        JobInfo.Builder b = new JobInfo.Builder(OtrApiReaderJob.JOB_ID,
                new ComponentName(context, OtrApiReaderJob.class));
        b.setRequiresDeviceIdle(false)
                .setRequiresCharging(false)
                .setPersisted(true)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPeriodic(3600000); // do it every hour
        int result = js.schedule(b.build());
        switch (result) {
            case JobScheduler.RESULT_SUCCESS:
                logger.debug("Periodic OTR reader job scheduled");
                break;
            case JobScheduler.RESULT_FAILURE:
                logger.error("Couldn't schedule periodic OTR reader job");
                break;
        }
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        logger.debug(".onStartJob: " + params.getJobId());
        at.ac.valvorix.commons.droid.gui.JobStatisticActivity.saveLastRun(params.getJobId());
        OtrFetchTask otrFetchTask = new OtrFetchTask(getApplicationContext());
        otrFetchTask.startJob(this, params);
        this.fetchTask =
                otrFetchTask.execute(SrcDevMgmtContract.SrcDevMgmtColumns.CONTENT_URI.buildUpon().appendPath(
                        MdcDevSpecProfileGlucose.MSMT_TYPE).build());
        // Returning true tells JobScheduler that the work goes on in the task's thread after this
        // method returns.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        logger.debug(".onStopJob: " + params.getJobId());
        if (this.fetchTask != null) {
            // cancel(true) may interrupt the worker thread; the field holds only the task from the
            // latest start.
            this.fetchTask.cancel(true);
        }
        // Returning true asks JobScheduler to reschedule the interrupted run.
        return true;
    }
}
