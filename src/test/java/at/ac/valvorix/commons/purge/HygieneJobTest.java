/*
 * Checks the daily hygiene job through the entry it finds pending in JobScheduler. The test builds
 * the job's service from the scheduled class name, seeds operation, config and measurement rows
 * through the content resolver, calls onStartJob with reflectively built parameters and drains the
 * main looper. It then asserts the job finished and that exactly one row survives in each table.
 * AsyncTask work runs synchronously, so the purge completes within that call and the looper idle.
 */
package at.ac.valvorix.commons.purge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Network;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.PersistableBundle;

import at.ac.valvorix.diabcare.bradatec.deviceconfig.persistence.DeviceConfigContract.ConfigTable;
import at.ac.valvorix.diabcare.bradatec.networkoperation.NetworkOperationContract.OperationTable;
import at.ac.valvorix.diabcare.persistence.ObservationContract.MeasurementEntry;

import java.time.OffsetDateTime;
import java.time.temporal.ChronoUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

/** The daily hygiene job drops old operations, deprecated configs and measurements older than a year. */
@RunWith(RobolectricTestRunner.class)
public class HygieneJobTest {

    /**
     * One day in milliseconds, used for the interval check and the operation ages.
     */
    private static final long DAY = 24L * 3600 * 1000;

    @Test
    public void dailyRunDropsWhatIsOutdatedAndKeepsTheRest() throws Exception {
        // App.onCreate scheduled it; the scheduler starts the job's service once a day
        Context app = RuntimeEnvironment.getApplication();
        // Looked up by HygieneJob.JOB_ID; if nothing is pending this is null and the next line
        // throws.
        JobInfo daily = ((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getPendingJob(HygieneJob.JOB_ID);
        assertEquals(DAY, daily.getIntervalMillis());
        // The service class comes from the pending JobInfo, so the test runs whichever service was
        // scheduled.
        JobService job = (JobService) Robolectric.buildService(
                Class.forName(daily.getService().getClassName()).asSubclass(Service.class)).create().get();
        ContentResolver resolver = app.getContentResolver();
        long now = System.currentTimeMillis();
        // Ages of 31 days and 1 day; only "recent" is expected to remain, so the cutoff lies
        // between them.
        insertOperation(resolver, "old", now - 31 * DAY);
        insertOperation(resolver, "recent", now - DAY);
        downloadConfig(resolver, "1");
        downloadConfig(resolver, "2"); // deprecates 1
        // 400 days is past a year and 300 within it; only m-recent is expected afterwards.
        insertMeasurement(resolver, "m-old", OffsetDateTime.now().minusDays(400));
        insertMeasurement(resolver, "m-recent", OffsetDateTime.now().minusDays(300));

        // AsyncTask bodies run on the calling thread instead of a background executor.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // JobParameters has no public constructor, so the platform one is called with the job id
        // and null, zero or false for every other argument; the argument list must match that
        // constructor exactly.
        JobParameters params = ReflectionHelpers.callConstructor(JobParameters.class,
                from(IBinder.class, null), from(String.class, null), from(int.class, HygieneJob.JOB_ID),
                from(PersistableBundle.class, null), from(Bundle.class, null), from(ClipData.class, null),
                from(int.class, 0), from(boolean.class, false), from(boolean.class, false), from(boolean.class, false),
                from(Uri[].class, null), from(String[].class, null), from(Network.class, null));
        // true means the job keeps working after returning and reports completion through
        // jobFinished.
        assertTrue(job.onStartJob(params));
        // Drains posted callbacks so the job's completion is recorded before the checks.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(shadowOf(job).getIsJobFinished());
        assertEquals("recent", column(resolver, OperationTable.OPERATION_URI, "operation"));
        assertEquals("2", column(resolver, ConfigTable.CONFIG_URI, "remote_id"));
        assertEquals("m-recent", column(resolver, MeasurementEntry.CONTENT_URI, "msmt_uuid"));
    }

    /**
     * An operation in state DONE_OK with zero retries, aged by the caller through ts_last_op.
     */
    private static void insertOperation(ContentResolver resolver, String operation, long lastOperation) {
        ContentValues values = new ContentValues();
        values.put("operation", operation);
        values.put("data", "{}");
        values.put("status", "DONE_OK");
        values.put("retry", 0);
        values.put("ts_last_op", lastOperation);
        resolver.insert(OperationTable.OPERATION_URI, values);
    }

    /**
     * Inserts a config, then marks it DOWNLOADED through its row URI with the remote id appended.
     * The created stamp embeds the id as the day digit, so ids must be single digits; id 2 gives a
     * later stamp than id 1.
     */
    private static void downloadConfig(ContentResolver resolver, String remoteId) {
        ContentValues values = new ContentValues();
        values.put("remote_id", remoteId);
        values.put("content", "{}");
        values.put("created", "2025-01-0" + remoteId + "T10:00:00Z");
        resolver.insert(ConfigTable.CONFIG_URI, values);
        ContentValues downloaded = new ContentValues();
        downloaded.put("status", "DOWNLOADED");
        resolver.update(Uri.withAppendedPath(ConfigTable.CONFIG_URI, remoteId), downloaded, null, null);
    }

    /**
     * ts_store is the insert time for every row, so only date_time, ISO-8601 text truncated to
     * seconds, tells old from recent.
     */
    private static void insertMeasurement(ContentResolver resolver, String uuid, OffsetDateTime time) {
        ContentValues values = new ContentValues();
        values.put("msmt_uuid", uuid);
        values.put("ts_store", System.currentTimeMillis());
        values.put("date_time", time.truncatedTo(ChronoUnit.SECONDS).toString());
        values.put("sync_status", "OK");
        values.put("sync_result", "");
        values.put("msmt_type", "MDC_DEV_SPEC_PROFILE_SCALE");
        values.put("valid", "true");
        resolver.insert(MeasurementEntry.CONTENT_URI, values);
    }

    /** The one row left: its value of the column. */
    private static String column(ContentResolver resolver, Uri uri, String column) {
        // Asserts exactly one row remains and returns its value; none or two survivors fail the
        // count check.
        try (Cursor c = resolver.query(uri, new String[] {column}, null, null, null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            return c.getString(0);
        }
    }
}
