/*
 * Shows the pending JobScheduler jobs in a RecyclerView and offers static helpers that record and
 * read each job's last run time. saveLastRun stores an ISO-8601 timestamp in default shared
 * preferences under PREF_JOB_LASTRUN plus "_" plus the job id, and getLastRun reads it back. The
 * job list is read once in onCreate and handed to JobInfoAdapter.
 */
package at.ac.valvorix.commons.droid.gui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import at.ac.valvorix.commons.droid.util.Iso8601Utils;

import app.bradatec.config.AppContext;
import app.resources.IdRes;
import app.resources.LayoutRes;

import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * Jobs need to call saveLastRun(jobId) so that their last run
 * can be displayed in the list.
 */

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class JobStatisticActivity extends Activity {

    private static final Logger LOG = LoggerFactory.getLogger(JobStatisticActivity.class);

    private static final String PREF_JOB_LASTRUN = "at.ac.valvorix.commons.droid.gui.JobStatisticActivity.PREF_JOB_LASTRUN";
    private JobScheduler jobScheduler;

    private List<JobInfo> getPendingJobs() {

        // Falls back to an empty list when no scheduler service was obtained.
        return jobScheduler != null ? jobScheduler.getAllPendingJobs() : Collections.EMPTY_LIST;
    }

    /**
     * Example: job 7 is stored under PREF_JOB_LASTRUN + "_7", and a later call for the same id
     * overwrites the earlier time.
     */
    public static void saveLastRun(int jobId) {
        PreferenceManager.getDefaultSharedPreferences(AppContext.getContext())
                .edit()
                .putString(PREF_JOB_LASTRUN + "_" + jobId, Iso8601Utils.getInstance().formatNow())
                .apply();
    }

    private RecyclerView jobList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(LayoutRes.activity_job_statistic);

        jobScheduler = (JobScheduler) getSystemService(JOB_SCHEDULER_SERVICE);

        jobList = (RecyclerView) findViewById(IdRes.list);
        jobList.setLayoutManager(new LinearLayoutManager(this));
        jobList.setHasFixedSize(true);

        final JobInfoAdapter adapter = new JobInfoAdapter(getPendingJobs());

        jobList.setAdapter(adapter);
    }

    /**
     * The list isn't reloaded here, so jobs scheduled while the screen is open only appear after
     * the activity is recreated.
     */
    @Override
    protected void onResume() {
        super.onResume();
    }

    public static String getLastRun(int jobId) {
        // "?" marks a job that has never called saveLastRun.
        return PreferenceManager.getDefaultSharedPreferences(AppContext.getContext())
                .getString(PREF_JOB_LASTRUN + "_" + jobId, "?");
    }

}
