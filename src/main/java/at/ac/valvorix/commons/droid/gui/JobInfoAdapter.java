/*
 * Shows a list of scheduled JobInfo entries in a RecyclerView, one row per job. onCreateViewHolder
 * inflates a row layout, and JobViewHolder looks up its text views once. onBindViewHolder then
 * fills them from the job at that position, using describeJob for the service name and constraint
 * flags, describeRun for the last run, and Iso8601Utils for interval and delay. The list is kept
 * by reference and getItemCount reads its size live, so the rows follow whatever the caller puts
 * in it once the adapter is notified.
 */
package at.ac.valvorix.commons.droid.gui;

import android.annotation.TargetApi;
import android.app.job.JobInfo;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.resources.IdRes;
import app.resources.LayoutRes;
import app.jobs.JobSchedulerHelper;

import at.ac.valvorix.commons.droid.util.Iso8601Utils;

import java.util.List;

/**
 * {@link RecyclerView.Adapter} that can display a {@link JobInfo}.
 */
@TargetApi(21)
public class JobInfoAdapter extends RecyclerView.Adapter<JobInfoAdapter.JobViewHolder> {
    private final List<JobInfo> jobs;

    public JobInfoAdapter(List<JobInfo> jobs) {
        this.jobs = jobs;
    }

    @Override
    public void onBindViewHolder(final JobViewHolder holder, int position) {
        // Keeps the bound job on the holder so it can be read back from the row later.
        holder.job = jobs.get(position);
        // The first line is the raw job id; the second splits it into owner and type through
        // JobSchedulerHelper.
        holder.jobIdView.setText(String.format("%d\n%d/%d",
            holder.job.getId(),
            JobSchedulerHelper.getOwnerId(holder.job.getId()),
            JobSchedulerHelper.getJobType(holder.job.getId()))
        );
        holder.descriptionView.setText(describeJob(holder.job));

        Iso8601Utils iso8601Utils = Iso8601Utils.getInstance();
        // Both this value and the max delay are divided by 1000 before formatting, so whole
        // seconds are passed and any remainder below a second is dropped.
        holder.intervalView.setText(String.format("Interval: %s", iso8601Utils.humanizeMillis(holder.job.getIntervalMillis() / 1000)));
        holder.maxDelayView.setText(String.format("Max Delay: %s", iso8601Utils.humanizeMillis(holder.job.getMaxExecutionDelayMillis() / 1000)));
        holder.lastRunView.setText(describeRun(holder.job));
    }

    @Override
    public JobViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
            .inflate(LayoutRes.jobitem, parent, false);
        return new JobViewHolder(view);
    }

    private String describeRun(JobInfo jobInfo) {
        StringBuilder builder = new StringBuilder("Run: ");
        if (jobInfo != null) {
            builder.append(JobStatisticActivity.getLastRun(jobInfo.getId()));
        }
        return builder.toString();
    }

    private String describeJob(JobInfo jobInfo) {
        StringBuilder builder = new StringBuilder();
        if (jobInfo != null) {
            String realClassName = jobInfo.getService().getShortClassName();
            final int dotPos = realClassName.lastIndexOf('.');
            // Strips a package prefix, so "jobs.SyncService" becomes "SyncService". A name whose
            // only dot is at index 0 keeps that dot.
            if (dotPos > 0)
                realClassName = realClassName.substring(dotPos + 1);
            // @formatter:off
            builder
                .append(realClassName)
                .append(": ")
                .append(jobInfo.isPeriodic() ? "periodic, " : "")
                .append(jobInfo.isPersisted()? "persisted, " : "")
                .append(jobInfo.isRequireCharging() ? "@Charging, " : "")
                .append(jobInfo.isRequireDeviceIdle() ? "@Idle, " : "")
                .append(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? jobInfo.isRequireBatteryNotLow() ? "@BattNotLow, " : ""
                    : ""
                )
                .append(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? jobInfo.isRequireStorageNotLow() ? "@StorageNotLow, " : ""
                    : ""
                );
            // @formatter:on
        }
        // Get rid of trailing ", "
        String result = builder.toString().trim();
        // Example: "SyncService: periodic, @Idle, " trims to "SyncService: periodic, @Idle," and
        // the final comma is cut. With no flags the result stays "SyncService:".
        return result.charAt(result.length() - 1) == ',' ? result.substring(0, result.length() - 1) : result ;
    }

    @Override
    public int getItemCount() {
        return jobs.size();
    }

    public class JobViewHolder extends RecyclerView.ViewHolder {
        public final View rootView;

        public final TextView descriptionView;

        public final TextView intervalView;

        public final TextView maxDelayView;

        public final TextView lastRunView;

        public final TextView jobIdView;

        public JobInfo job;

        /**
         * All view lookups happen once here, so binding a row does no findViewById work. The ids
         * must exist in the job item layout, or the later setText calls hit null views.
         */
        public JobViewHolder(View view) {
            super(view);
            rootView = view;
            jobIdView = (TextView) view.findViewById(IdRes.job_id);
            descriptionView = (TextView) view.findViewById(IdRes.description);
            intervalView = (TextView) view.findViewById(IdRes.interval);
            maxDelayView = (TextView) view.findViewById(IdRes.maxDelay);
            lastRunView = (TextView) view.findViewById(IdRes.lastRun);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + descriptionView.getText() + "'";
        }
    }
}
