/*
 * Abstract AsyncTask base for OAuth token work on Uri arguments; subclasses supply doInBackground.
 * When the task ends it reports to an optional FinishCallback: normal completion passes
 * reschedule=false and cancellation passes true. startJob installs a JobFinishCallback, so the
 * given JobService job is marked finished with that flag. It returns the task, so execute can be
 * chained after it. The callback is read only when the task ends, so it must be set before then,
 * normally before execute.
 */
package at.ac.valvorix.commons.thirdparty;

import android.annotation.TargetApi;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * JobService and JobParameters exist from API 21, hence the target API annotation.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public abstract class OAuthTokenTask extends AsyncTask<Uri, Void, Void> {

    private static final Logger log = LoggerFactory.getLogger(OAuthTokenTask.class);

    /** Context the task works with. */
    protected final Context context;

    private FinishCallback callback;

    protected boolean cancelled;

    public OAuthTokenTask(Context context) {
        super();
        this.context = context;
        this.cancelled = false;
    }


    @Override
    protected void onPostExecute(Void success) {
        super.onPostExecute(success);
        // Runs on the main thread after doInBackground returns normally; no reschedule is asked
        // for.
        notifyCallback(false);
    }


    @Override
    protected void onCancelled(Void aVoid) {
        // AsyncTask calls the cancel hooks instead of onPostExecute once the task has been
        // cancelled, and they report reschedule=true.
        super.onCancelled(aVoid);
        notifyCallback(true);
    }


    @Override
    protected void onCancelled() {
        super.onCancelled();
        notifyCallback(true);
    }


    private void notifyCallback(boolean reschedule) {

        // Without a callback, finishing is a no-op.
        if (this.callback != null) callback.onFinished(reschedule);
    }


    /**
     * Returns this task so a call to execute can follow directly.
     */
    protected AsyncTask<Uri, Void, Void> setCallback(FinishCallback callback) {
        this.callback = callback;
        return this;
    }


    /**
     * Finishes the given job once this task is done.
     */
    public AsyncTask<Uri, Void, Void> startJob(JobService jobService, JobParameters jobParameters) {

        // Replaces any callback set earlier; the JobService and parameters stay referenced until
        // the task ends.
        setCallback(new JobFinishCallback(jobService, jobParameters));
        return this;
    }


    /**
     * Inner class, so it can use the outer class's logger.
     */
    protected class JobFinishCallback implements FinishCallback {

        private final JobService jobService;

        private final JobParameters jobParameters;

        public JobFinishCallback(JobService jobService, JobParameters jobParameters) {
            this.jobService = jobService;
            this.jobParameters = jobParameters;
        }

        @Override
        public void onFinished(boolean reschedule) {

            log.debug("finishJob: {} - reschedule {}", jobParameters.getJobId(), reschedule);

            // Tells JobScheduler the job is done; with reschedule true the job is queued again
            // according to its backoff policy.
            jobService.jobFinished(jobParameters, reschedule);
        }
    }
}
