/*
 * Runs the four third-party reader jobs as the job scheduler would and checks what they store.
 * linked puts client data in preferences and an encrypted OAuth connection in the source-device
 * entry of one measurement type. stepsOn, or the glucose map, places data at the service. run
 * starts a job and polls the main looper until jobFinished, and stored reads the saved values
 * back. runUnlinked asserts a job is pending before the run and gone afterwards, with no
 * reschedule requested.
 */
package at.ac.valvorix.commons.thirdparty;

import static org.junit.Assert.assertEquals;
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
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Network;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PersistableBundle;
import android.preference.PreferenceManager;

import app.crypto.SecretCipher;
import app.device.profile.DeviceConfig;
import at.ac.valvorix.commons.ble.provider.SrcDevMgmtContract.SrcDevMgmtColumns;
import at.ac.valvorix.commons.measurement.measurementhelpers.MdcDevSpecProfileGlucose;
import at.ac.valvorix.commons.measurement.measurementhelpers.MdcDevSpecProfileVndAitStepcounter;
import at.ac.valvorix.commons.thirdparty.oauth.EncodedToken;
import at.ac.valvorix.diabcare.persistence.ObservationContract;

import at.ac.valvorix.commons.thirdparty.fitbit.FitbitApiReaderJob;
import at.ac.valvorix.commons.thirdparty.otr.OtrApiReaderJob;
import at.ac.valvorix.commons.thirdparty.polar.PolarApiReaderJob;
import at.ac.valvorix.commons.thirdparty.withings.WithingsApiReaderJob;
import com.github.scribejava.core.model.OAuth2AccessToken;
import standin.cloud.CloudServices;

import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * A periodic cloud fetch job stores as measurements the patient's data at the linked service
 * (the cloud stand-in); one that finds no linked account for its measurement type stops itself:
 * it is cancelled and finishes without asking to be rescheduled.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudFetchJobTest {

    private static final String STEP_COUNTER = MdcDevSpecProfileVndAitStepcounter.MSMT_TYPE;
    private static final String STEPS = MdcDevSpecProfileVndAitStepcounter.STEPS;
    /**
     * Observation detail rows; stored filters them by key.
     */
    private static final Uri DETAIL = ObservationContract.CONTENT_URI.buildUpon().appendPath("observationdetail").build();

    @Test
    public void fetchJobsWithoutLinkedAccountCancelThemselves() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Every job is scheduled first, because runUnlinked asserts a pending entry before running
        // it.
        FitbitApiReaderJob.scheduleJob(app);
        PolarApiReaderJob.schedule(app);
        WithingsApiReaderJob.scheduleJob(app);
        OtrApiReaderJob.scheduleJob(app);

        runUnlinked(FitbitApiReaderJob.class, FitbitApiReaderJob.JOB_ID);
        runUnlinked(PolarApiReaderJob.class, PolarApiReaderJob.JOB_ID);
        runUnlinked(WithingsApiReaderJob.class, WithingsApiReaderJob.JOB_ID);
        runUnlinked(OtrApiReaderJob.class, OtrApiReaderJob.JOB_ID);
    }

    @Test
    public void withingsJobStoresTheDailySteps() throws Exception {
        CloudServices cloud = linked("withings", "WITHINGS_API", STEP_COUNTER);
        try {
            // Pairs: 3 days ago 4200, 2 days ago 5100, today 800.
            stepsOn(cloud, "withings", 3, 4200, 2, 5100, 0, 800);
            run(WithingsApiReaderJob.class, WithingsApiReaderJob.JOB_ID);
            // today's count is not complete yet
            assertEquals(Arrays.asList("4200", "5100"), stored(STEPS));
        } finally {
            cloud.stop();
        }
    }

    @Test
    public void fitbitJobStoresTheDailySteps() throws Exception {
        CloudServices cloud = linked("fitbit", "FITBIT_API", STEP_COUNTER);
        try {
            // Pairs: 8 days ago 9000, 3 days ago 4200, 2 days ago 5100; the 8-day entry falls
            // outside the window.
            stepsOn(cloud, "fitbit", 8, 9000, 3, 4200, 2, 5100);
            run(FitbitApiReaderJob.class, FitbitApiReaderJob.JOB_ID);
            // the last seven days
            assertEquals(Arrays.asList("4200", "5100"), stored(STEPS));
        } finally {
            cloud.stop();
        }
    }

    @Test
    public void polarJobStoresTheStepsOfCompletedDays() throws Exception {
        CloudServices cloud = linked("polar", "POLAR_API", STEP_COUNTER);
        try {
            // The 300 from one day ago is the latest day and is not expected.
            stepsOn(cloud, "polar", 3, 4200, 2, 5100, 1, 300);
            run(PolarApiReaderJob.class, PolarApiReaderJob.JOB_ID);
            // the latest day may still grow
            assertEquals(Arrays.asList("4200", "5100"), stored(STEPS));
        } finally {
            cloud.stop();
        }
    }

    @Test
    public void oneTouchRevealJobStoresTheGlucoseReadings() throws Exception {
        CloudServices cloud = linked("otr", "OTR_API", MdcDevSpecProfileGlucose.MSMT_TYPE);
        try {
            OffsetDateTime now = OffsetDateTime.now();
            // Readings 9 days, 2 days and 3 hours old; only 112 and 97 are expected, so the 9-day
            // reading falls outside what the job stores.
            cloud.account("otr").glucose.put(now.minusDays(9), 180);
            cloud.account("otr").glucose.put(now.minusDays(2), 112);
            cloud.account("otr").glucose.put(now.minusHours(3), 97);
            run(OtrApiReaderJob.class, OtrApiReaderJob.JOB_ID);
            assertEquals(Arrays.asList("112", "97"), stored(MdcDevSpecProfileGlucose.GLUCOSE_DEFAULT));
        } finally {
            cloud.stop();
        }
    }

    /** The cloud stand-in, with the app's client data and the connection the app keeps after linking the service. */
    private static CloudServices linked(String service, String deviceType, String msmtType) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // each test is a new process: a device config an earlier one cached is gone
        DeviceConfig.invalidateCache();
        CloudServices cloud = new CloudServices();
        // Client data is stored under the service name plus ".json".
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(service + ".json", cloud.client(service).toString()).commit();
        JSONObject grant = cloud.grant(service);
        // Builds the token from the grant's fields and passes the whole grant as the raw response.
        OAuth2AccessToken token = new OAuth2AccessToken(grant.getString("access_token"), grant.getString("token_type"),
                grant.getInt("expires_in"), grant.getString("refresh_token"), grant.getString("scope"), grant.toString());
        ContentValues values = new ContentValues();
        // The connection pairs the token with an account id and is encoded with the app's
        // SecretCipher; the otr service takes the fixed id "OTR" instead of the account's userId.
        values.put("CONNECTION", new EncodedToken(token, "otr".equals(service) ? "OTR" : cloud.account(service).userId)
                .encode(SecretCipher.getInstance(app)));
        values.put("DEVICE_TYPE", deviceType);
        // The row URI is the entry's measurement type; DEVICE_TYPE records which service the entry
        // is linked to.
        app.getContentResolver().update(SrcDevMgmtColumns.CONTENT_URI.buildUpon().appendPath(msmtType).build(), values, null, null);
        return cloud;
    }

    /** Hands in steps at the service: days ago, count, ... */
    private static void stepsOn(CloudServices cloud, String service, int... daysAgoAndSteps) {
        // Walks the arguments two at a time as (daysAgo, count); an odd-length array throws on the
        // last index.
        for (int i = 0; i < daysAgoAndSteps.length; i += 2) {
            cloud.account(service).steps.put(LocalDate.now().minusDays(daysAgoAndSteps[i]), daysAgoAndSteps[i + 1]);
        }
    }

    /** The stored values of that observation, oldest first. */
    private static List<String> stored(String key) {
        List<String> values = new ArrayList<>();
        // Ordered by msmt_id.
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(DETAIL, new String[] {"value"},
                "key = ?", new String[] {key}, "msmt_id")) {
            while (c.moveToNext()) {
                values.add(c.getString(0));
            }
        }
        return values;
    }

    /** Runs the job as the job scheduler does, until it finishes. */
    private static JobService run(Class<? extends JobService> jobClass, int jobId) throws InterruptedException {
        JobService job = Robolectric.buildService(jobClass).create().get();
        // onStartJob must return true, meaning the work continues after the call.
        assertTrue(job.onStartJob(params(jobId)));
        // Up to 400 rounds of 25 ms, about 10 seconds, idling the main looper until jobFinished is
        // recorded.
        for (int i = 0; i < 400 && !shadowOf(job).getIsJobFinished(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(25);
        }
        // The job's class name is the failure message, naming which job did not finish.
        assertTrue(jobClass.getSimpleName(), shadowOf(job).getIsJobFinished());
        return job;
    }

    private static void runUnlinked(Class<? extends JobService> jobClass, int jobId) throws InterruptedException {
        JobScheduler scheduler = (JobScheduler) RuntimeEnvironment.getApplication()
                .getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Precondition: without a pending entry, the null check after the run would prove nothing.
        assertNotNull(jobClass.getSimpleName(), scheduler.getPendingJob(jobId));
        JobService job = run(jobClass, jobId);
        // jobFinished was called with reschedule set to false.
        assertFalse(shadowOf(job).getIsRescheduleNeeded());
        // The pending entry is gone, so the job cancelled itself.
        assertNull(jobClass.getSimpleName(), scheduler.getPendingJob(jobId));
    }

    /** The parameters the job scheduler hands the job. */
    private static JobParameters params(int jobId) {
        // The platform constructor called reflectively with the job id and empty extras bundles
        // instead of null, so a job reading its extras gets an empty bundle.
        return ReflectionHelpers.callConstructor(JobParameters.class,
                ClassParameter.from(IBinder.class, null), ClassParameter.from(String.class, null),
                ClassParameter.from(int.class, jobId), ClassParameter.from(PersistableBundle.class, new PersistableBundle()),
                ClassParameter.from(Bundle.class, new Bundle()), ClassParameter.from(ClipData.class, null),
                ClassParameter.from(int.class, 0), ClassParameter.from(boolean.class, false),
                ClassParameter.from(boolean.class, false), ClassParameter.from(boolean.class, false),
                ClassParameter.from(Uri[].class, null), ClassParameter.from(String[].class, null),
                ClassParameter.from(Network.class, null));
    }
}
