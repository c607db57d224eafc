/*
 * Checks that confirming DiscardDeviceDlg for a step-counter row linked through FitbitApiReaderJob
 * clears the row's CONNECTION and removes that job from the JobScheduler. The row is linked and
 * the job scheduled first, and both preconditions are asserted. The dialog is then shown with
 * arguments built by hand, its positive button is pressed, and the provider row and the pending
 * job are read back.
 */
package at.ac.valvorix.diabcare.gui.devicemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.job.JobScheduler;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import at.ac.valvorix.commons.ble.provider.SrcDevMgmtContract.SrcDevMgmtColumns;
import at.ac.valvorix.commons.measurement.measurementhelpers.MdcDevSpecProfileVndAitStepcounter;
import at.ac.valvorix.commons.thirdparty.fitbit.FitbitApiReaderJob;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * Confirming the discard dialog of a linked Fitbit source clears its row and cancels the
 * periodic Fitbit fetch job (ReaderLibrary.discardManagedDevice).
 */
@RunWith(RobolectricTestRunner.class)
public class UnlinkManagedSourceJobTest {

    /**
     * Each argument key is this prefix followed by the argument name, for example the prefix plus
     * ARG_MSMT_TYPE.
     */
    private static final String PREFIX = "at.ac.valvorix.diabcare.gui.devicemanager.DiscardDeviceDlg.";

    @Test
    public void discardingFitbitClearsTheSourceAndCancelsItsJob() {
        ManageDeviceCardActivity activity = Robolectric.buildActivity(ManageDeviceCardActivity.class).setup().get();
        ContentResolver resolver = activity.getContentResolver();
        Uri row = SrcDevMgmtColumns.CONTENT_URI.buildUpon()
                .appendPath(MdcDevSpecProfileVndAitStepcounter.MSMT_TYPE).build();
        ContentValues linked = new ContentValues();
        linked.put("DEVICE_TYPE", "FITBIT_API");
        linked.put("HUMAN_READABLE", "Fitbit");
        linked.put("CONNECTION", "fitbit-token");
        // A single updated row shows the step-counter profile row exists before it is linked.
        assertEquals(1, resolver.update(row, linked, null, null));
        FitbitApiReaderJob.scheduleJob(activity);
        JobScheduler jobs = (JobScheduler) activity.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // The job must be pending before the discard, so that its absence afterwards shows the
        // discard cancelled it.
        assertNotNull(jobs.getPendingJob(FitbitApiReaderJob.JOB_ID));

        // the arguments ManagedDeviceClickListener hands a configured entry
        DialogFragment dialog = new DiscardDeviceDlg();
        Bundle args = new Bundle();
        args.putString(PREFIX + "ARG_MSMT_TYPE", MdcDevSpecProfileVndAitStepcounter.MSMT_TYPE);
        args.putString(PREFIX + "ARG_HUMAN_READABLE", "Fitbit");
        args.putString(PREFIX + "ARG_CONNECTION", "fitbit-token");
        args.putString(PREFIX + "ARG_DEVICE_TYPE", "FITBIT_API");
        dialog.setArguments(args);
        dialog.show(activity.getFragmentManager(), DiscardDeviceDlg.class.getName());
        // DialogFragment.show only commits a transaction, so the looper has to run before
        // getDialog returns the created dialog.
        ShadowLooper.idleMainLooper();
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work posted by the confirm click before the row and the job scheduler are
        // checked.
        ShadowLooper.idleMainLooper();

        // The profile row stays in place, but its CONNECTION column must now be null.
        try (Cursor c = resolver.query(row, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertNull(c.getString(c.getColumnIndexOrThrow("CONNECTION")));
        }
        assertNull(jobs.getPendingJob(FitbitApiReaderJob.JOB_ID));
    }
}
