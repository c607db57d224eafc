package at.ac.valvorix.commons.thirdparty;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ClipData;
import android.content.Context;
import android.net.Network;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PersistableBundle;

import at.ac.valvorix.commons.thirdparty.fitbit.FitbitApiReaderJob;
import at.ac.valvorix.commons.thirdparty.otr.OtrApiReaderJob;
import at.ac.valvorix.commons.thirdparty.polar.PolarApiReaderJob;
import at.ac.valvorix.commons.thirdparty.withings.WithingsApiReaderJob;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * H2: a periodic cloud fetch job that finds no linked account for its measurement type stops
 * itself: it is cancelled and finishes without asking to be rescheduled.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudFetchJobTest {

    @Test
    public void fetchJobsWithoutLinkedAccountCancelThemselves() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        FitbitApiReaderJob.scheduleJob(app);
        PolarApiReaderJob.schedule(app);
        WithingsApiReaderJob.scheduleJob(app);
        OtrApiReaderJob.scheduleJob(app);

        runUnlinked(FitbitApiReaderJob.class, FitbitApiReaderJob.JOB_ID);
        runUnlinked(PolarApiReaderJob.class, PolarApiReaderJob.JOB_ID);
        runUnlinked(WithingsApiReaderJob.class, WithingsApiReaderJob.JOB_ID);
        runUnlinked(OtrApiReaderJob.class, OtrApiReaderJob.JOB_ID);
    }

    private static void runUnlinked(Class<? extends JobService> jobClass, int jobId) throws InterruptedException {
        JobScheduler scheduler = (JobScheduler) RuntimeEnvironment.getApplication()
                .getSystemService(Context.JOB_SCHEDULER_SERVICE);
        assertNotNull(jobClass.getSimpleName(), scheduler.getPendingJob(jobId));
        JobService job = Robolectric.buildService(jobClass).create().get();
        // the parameters the job scheduler hands the job
        JobParameters params = ReflectionHelpers.callConstructor(JobParameters.class,
                ClassParameter.from(IBinder.class, null), ClassParameter.from(String.class, null),
                ClassParameter.from(int.class, jobId), ClassParameter.from(PersistableBundle.class, new PersistableBundle()),
                ClassParameter.from(Bundle.class, new Bundle()), ClassParameter.from(ClipData.class, null),
                ClassParameter.from(int.class, 0), ClassParameter.from(boolean.class, false),
                ClassParameter.from(boolean.class, false), ClassParameter.from(boolean.class, false),
                ClassParameter.from(Uri[].class, null), ClassParameter.from(String[].class, null),
                ClassParameter.from(Network.class, null));
        assertTrue(job.onStartJob(params));
        for (int i = 0; i < 100 && !shadowOf(job).getIsJobFinished(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(25);
        }
        assertTrue(jobClass.getSimpleName(), shadowOf(job).getIsJobFinished());
        assertFalse(shadowOf(job).getIsRescheduleNeeded());
        assertNull(jobClass.getSimpleName(), scheduler.getPendingJob(jobId));
    }
}
