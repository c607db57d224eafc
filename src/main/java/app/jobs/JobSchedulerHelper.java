/*
 * Wraps the system JobScheduler and packs two values into each job id: an owner id shifted above
 * the low 15 bits, and a job type in those bits. encodeJobId builds an id, getOwnerId and
 * getJobType split it back, and the instance methods schedule jobs and look up pending ones by
 * full id.
 */
package app.jobs;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.os.Build;

import java.util.ArrayList;
import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class JobSchedulerHelper {

    private final static Logger log = LoggerFactory.getLogger(JobSchedulerHelper.class);
    private final JobScheduler jobScheduler;

    private JobSchedulerHelper(Context context) {
        this.jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
    }

    /**
     * @param ownerId stored in the bits above the job type
     * @param jobType must fit in 15 bits
     * @return jobId combining these two values
     */
    public static int encodeJobId(final int ownerId, final int jobType) {
        // The type must lie in 1..32767, so zero is rejected. Example: encodeJobId(3, 5) = 3 *
        // 32768 + 5 = 98309. ownerId must stay below 65536 for the result to stay positive.
        if (jobType <= 0 || jobType >= (1 << 15)) {
            throw new IllegalArgumentException(String.format("job type %s must be between %s and %s", jobType, 0, 1 << 15));
        }
        return (ownerId << 15) + jobType;
    }

    public boolean isJobPending(int fullId) {
        // Linear scan over this app's pending jobs on every call.
        for (final JobInfo info : jobScheduler.getAllPendingJobs()) {
            if (fullId == info.getId()) {
                return true;
            }
        }
        return false;
    }

    public static JobSchedulerHelper create(Context context) {
        return new JobSchedulerHelper(context);
    }

    public Collection<Integer> getPendingJobIds() {
        Collection<Integer> ret = new ArrayList<>();
        for (final JobInfo info : jobScheduler.getAllPendingJobs()) {
            ret.add(info.getId());
        }
        return ret;
    }

    public int schedule(JobInfo info) {
        // Returns the scheduler's result code, JobScheduler.RESULT_SUCCESS or RESULT_FAILURE.
        return this.jobScheduler.schedule(info);
    }

    public static int getOwnerId(final int fullId) {
        // The arithmetic shift drops the type bits; 98309 >> 15 = 3.
        return fullId >> 15;
    }

    @SuppressLint("WrongConstant")
    public static int getJobType(final int fullId) {
        // Subtraction binds tighter than &, so this masks with 32767; 98309 & 32767 = 5.
        return fullId & (1 << 15) - 1;
    }

}
