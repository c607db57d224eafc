package at.ac.valvorix.commons.purge;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import app.jobs.JobSchedulerHelper;
import at.ac.valvorix.commons.droid.analytics.PiwikAnalytics;
import at.ac.valvorix.commons.droid.gui.JobStatisticActivity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This starts the hygiene task on demand, or as periodic task? This is a combination of JobService
 * to get access to the scheduler, but also wraps an AsyncTask to do the real work
 *
 *
 */
public class HygieneJob extends JobService {

  /**
   * The pending check and the scheduling below both use this id, so it must stay unique among the
   * app's jobs.
   */
  public static final int JOB_ID = JobSchedulerHelper.encodeJobId(294, 13018);

  private static final Logger LOG = LoggerFactory.getLogger(HygieneJob.class);

  private AsyncTask<JobParameters, Void, Void> task;

  /**
   * Schedule this, unless it is already scheduled
   *
   * @param ctx (not null)
   */
  public static void scheduleHygiene(Context ctx) {
    scheduleHygiene(ctx, false);
  }

  @Override
  public void onCreate() {
    super.onCreate();
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
  }

  @Override
  public boolean onStartJob(JobParameters params) {
    LOG.debug("onStartJob: {}", params.getJobId());
    // save the last run for debugging!
    JobStatisticActivity.saveLastRun(params.getJobId());

    // The work runs off the main thread. Returning true keeps the job active until jobFinished is
    // called from the task.
    task = new HygieneTask(this).execute(params);
    return true;
  }

  @Override
  public boolean onStopJob(JobParameters params) {
    // Returning false tells the scheduler not to retry this interrupted run; the periodic schedule
    // itself stays in place.
    task.cancel(true);
    return false;
  }

  /**
   * Schedule hygiene with JobScheduler API ...
   *
   * @param ctx (not null)
   * @param force if the job should be rescheduled even when already pending
   */
  public static void scheduleHygiene(Context ctx, boolean force) {
    JobSchedulerHelper helper = JobSchedulerHelper.create(ctx);

    // Without force, a pending job is left as it is, so its period is not restarted on every call.
    if (!force && helper.isJobPending(JOB_ID)) {
      LOG.debug("Hygiene is already scheduled");
    } else {
      LOG.debug("Scheduling hygiene");
      JobInfo.Builder builder = new JobInfo.Builder(JOB_ID, new ComponentName(ctx, HygieneJob.class));
      // Runs once every 24 × 3600 × 1000 = 86 400 000 ms, with no charging or network requirement.
      // setPersisted keeps the job across reboots, which requires the RECEIVE_BOOT_COMPLETED
      // permission.
      builder.setRequiresCharging(false).setPersisted(true).setRequiredNetworkType(JobInfo.NETWORK_TYPE_NONE)
          .setPeriodic(24 * 3600 * 1000);
      int result = helper.schedule(builder.build());
      switch (result) {
      case JobScheduler.RESULT_FAILURE:
        LOG.error("Couldn't schedule periodic hygiene job");
        break;
      case JobScheduler.RESULT_SUCCESS:
        LOG.debug("Periodic hygiene job scheduled");
        break;
      }
    }

  }

  /**
   * Async execution of purge jobs.
   *
   */
  private final static class HygieneTask extends AsyncTask<JobParameters, Void, Void> {

    private static final Logger LOG = LoggerFactory.getLogger(HygieneTask.class);

    private final JobService jobService;

    /**
     * No, you do not want to create this directly.
     *
     * @param jobService the service to get this energy from
     */
    private HygieneTask(JobService jobService) {
      this.jobService = jobService;
    }

    @Override
    protected Void doInBackground(JobParameters... jobParams) {

      // nobody's watching here...
      for (JobParameters jobParameters : jobParams) {

        LOG.debug("performing hygiene...");

        StringBuilder logger = new StringBuilder();
        Collection<PurgeEvaluator> evaluators = createEvaluators();

        for (PurgeEvaluator e : evaluators) {
          String[] uris = e.evaluate(logger);
          for (int i = 0; i < uris.length; i++) {
            LOG.debug("deleting content doing hygiene: " + uris[i]);
            PiwikAnalytics.trackEvent("Hygiene", uris[i]);
            // Each URI is deleted through the provider that owns it, with one delete call per row.
            jobService.getContentResolver().delete(Uri.parse(uris[i]), null, null);
          }
        }

        // also follow JobService lifecycle ...
        jobService.jobFinished(jobParameters, false);
        LOG.debug("Hygiene finished");
      }

      return null;
    }

    /**
     * Creates all evaluators the hygiene is performed with
     *
     * @return (not null) the list of all evaluators to perform the hygiene on
     */
    private Collection<PurgeEvaluator> createEvaluators() {
      // The deleting evaluators come first so that the vacuum at the end can reclaim the space
      // they free. Passing null parameters selects each evaluator's defaults.
      List<PurgeEvaluator> evaluators = new ArrayList<PurgeEvaluator>();
      evaluators.add(BradatecNetworkOperationCleanupEvaluator.instantiate(jobService, null));
      evaluators.add(DeprecatedDeviceConfigEvaluator.instantiate(jobService, null));
      evaluators.add(ObservationMinimumAgeEvaluator.instantiate(jobService, null));
      evaluators.add(VacuumDBsEvaluator.instantiate(jobService, null)); //this MUST be the last one !
      return evaluators;
    }

  }
}
