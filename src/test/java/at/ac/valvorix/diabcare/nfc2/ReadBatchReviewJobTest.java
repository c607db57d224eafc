/*
 * Robolectric tests of the stage between a device read and storage. The first test reads a glucose
 * meter by NFC tag through BleReaderJobTest's helpers and answers the device-time and
 * critical-battery dialogs. It then opens the review list the main screen starts, unticks one row
 * and hands the list's result back to the main screen, and checks the validity stored for each
 * row. The second test drives the warnings and MeasurementPreProcessTask directly to pin down
 * their thresholds and result codes. idle is also the helper BleReaderJobTest uses to let
 * background work reach the main looper.
 */
package at.ac.valvorix.diabcare.nfc2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.format.Time;
import android.widget.ListView;

import app.device.X73DeviceInfo;
import app.nomenclature.Dimension;
import app.observation.bundle.MeasurementBundler;
import app.observation.db.MeasurementPreProcessTask;
import app.sync.model.SyncContract.ReviewAction;
import at.ac.valvorix.commons.ble.BleDeviceTimeValidationFragment;
import at.ac.valvorix.commons.droid.application.config.ApplicationConfigPreferences;
import at.ac.valvorix.commons.gui.powermgmt.PowerMgmtDialogFragment;
import at.ac.valvorix.commons.measurement.Measurement;
import at.ac.valvorix.commons.measurement.measurementhelpers.MdcDevSpecProfileScale;
import at.ac.valvorix.commons.openhealth.OpenHealthServiceLibReader;
import at.ac.valvorix.commons.gui.MsmtListSelectorFragmentActivity;
import at.ac.valvorix.diabcare.StartApp;
import at.ac.valvorix.diabcare.gui.MainActivity;
import at.ac.valvorix.diabcare.persistence.ObservationContract.MeasurementEntry;
import at.ac.valvorix.herzmobil2.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.GregorianCalendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import standin.ble.GlucoseMeter;

/**
 * Readings that a device reader hands to the main screen pass the device-time and battery
 * warnings and pre-processing, are reviewed in the list, and the reviewed batch is saved.
 */
@RunWith(RobolectricTestRunner.class)
public class ReadBatchReviewJobTest {

    @Test
    public void readBatchIsWarnedAboutReviewedAndSaved() throws Exception {
        // The same preference that pairedMeter sets, committed before the read starts.
        ApplicationConfigPreferences.getAppPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean(RuntimeEnvironment.getApplication().getString(R.string.nfc_multi_msmt_key), true).commit();
        long now = System.currentTimeMillis();
        // a meter whose clock is three hours behind and whose battery is almost empty, held by its out-of-band tag
        GlucoseMeter meter = new GlucoseMeter(BleReaderJobTest.MAC, "meter+ 0001", 5, calendar(now - 3 * 3600_000L));
        meter.addRecord(1, calendar(now - 7200_000L), 120);
        meter.addRecord(2, calendar(now - 3600_000L), 95);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(meter.getDevice()));
        MainActivity main = BleReaderJobTest.tagged(MainActivity.class, BleReaderJobTest.MAC, "meter+ 0001").get();

        // Both dialogs are accepted in the order they appear: device time first, then battery.
        BleReaderJobTest.awaitDialog(main.getString(R.string.ble_device_time_validation_title))
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        BleReaderJobTest.awaitDialog(main.getString(R.string.power_mgmt_critical_title))
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // pre-processing runs after the main screen's clock check on the serial task executor
        Intent review = null;
        // Up to 300 idle rounds, each with about 100 ms of sleeping, for pre-processing to start
        // the review list.
        for (int i = 0; i < 300 && review == null; i++) {
            idle();
            for (Intent started; (started = shadowOf(main).getNextStartedActivity()) != null; ) {
                if (MsmtListSelectorFragmentActivity.class.getName().equals(started.getComponent().getClassName())) {
                    review = started;
                }
            }
        }
        assertNotNull(review);
        ActivityController<MsmtListSelectorFragmentActivity> list =
                Robolectric.buildActivity(MsmtListSelectorFragmentActivity.class, review).setup();
        idle();
        ListView rows = list.get().findViewById(android.R.id.list);
        // Both records pass pre-processing: they are one and two hours old, and neither is stored
        // yet.
        assertEquals(2, rows.getCount());
        // Clicking the first row's checkbox unticks that row, so its reading ends up stored as
        // DISCARD.
        rows.getChildAt(0).findViewById(R.id.obs_log_cb).performClick();
        list.get().findViewById(R.id.xml_save).performClick();
        assertTrue(list.get().isFinishing());

        // The list's own result intent is handed back as the reply to the review request, as the
        // framework would do when the list finishes.
        shadowOf(main).receiveResult(review, Activity.RESULT_OK, shadowOf(list.get()).getResultIntent());
        idle();
        try (Cursor c = main.getContentResolver().query(MeasurementEntry.CONTENT_URI,
                new String[] {"valid"}, null, null, "valid")) {
            assertEquals(2, c.getCount());
            c.moveToFirst();
            assertEquals("ACCEPT", c.getString(0));
            c.moveToNext();
            assertEquals("DISCARD", c.getString(0));
        }
    }

    @Test
    public void preProcessingAndWarningsFollowTheirRules() throws Exception {
        StartApp.prepareHost();
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        long now = System.currentTimeMillis();
        Time time = new Time();
        time.set(now - 20 * 60_000L);
        // A device clock 20 minutes off gets a warning fragment and one 10 minutes off gets null,
        // so the limit lies between the two.
        assertNotNull(BleDeviceTimeValidationFragment.newInstance(time.format3339(false)));
        time.set(now - 10 * 60_000L);
        assertNull(BleDeviceTimeValidationFragment.newInstance(time.format3339(false)));

        // 15 % is low (20) but not critical (10); 50 % shows nothing, and the readings still go on
        int[] callbacks = {0};
        for (int level : new int[] {15, 50}) {
            PowerMgmtDialogFragment warning = new PowerMgmtDialogFragment();
            Bundle args = new Bundle();
            args.putParcelable("at.ac.valvorix.commons.gui.powermgmt.PowerMgmtDialogFragment.ARG_POWER_MGMT_DATA",
                    OpenHealthServiceLibReader.PowerMgmtData.create(null, level));
            warning.setArguments(args);
            warning.setDismissCallback(() -> callbacks[0]++);
            warning.show(host.getFragmentManager(), "power");
            idle();
            // At 15 the callback runs once the user confirms the low dialog; at 50 it runs with no
            // dialog shown. Either way the counter must be exactly 1.
            if (level == 15) {
                showing(host.getString(R.string.power_mgmt_low_title)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                idle();
            }
            assertEquals(1, callbacks[0]);
            callbacks[0] = 0;
        }

        // a stored reading is dropped, one older than 31 days is marked for discarding;
        // nothing left gives code 1
        Measurement stored = reading(now - 3600_000L);
        // Persisted before either batch runs, so pre-processing finds it already stored.
        stored.persist();
        int[] code = {-1};
        ArrayList<Measurement> passed = new ArrayList<>();
        // First batch: the stored reading, one 40 days old and one a minute old. Second batch: the
        // stored reading alone.
        for (Measurement[] batch : new Measurement[][] {
                {stored, reading(now - 40 * 86400_000L), reading(now - 60_000L)}, {stored}}) {
            // The receiver is an inner class of NFCAwareActivity, so a WeightActivity is built to
            // host it; the result code and the bundled measurements are captured in the arrays.
            new MeasurementPreProcessTask(((NFCAwareActivity) Robolectric.buildActivity(
                    at.ac.valvorix.diabcare.gui.WeightActivity.class).setup().get())
                    .new MeasurementPreProcessReceiver(new Handler()) {
                @Override
                protected void onReceiveResult(int resultCode, Bundle data) {
                    code[0] = resultCode;
                    passed.addAll(MeasurementBundler.get(data.getInt(Measurement.EXTRA_MSMT_CONTAINER_ID)).getMeasurements());
                }
            }).execute(batch);
            // code starts at -1, so the loop waits until onReceiveResult has set it, for at most
            // 100 idle rounds.
            for (int i = 0; i < 100 && code[0] < 0; i++) {
                idle();
            }
            if (batch.length == 3) {
                assertEquals(0, code[0]);
                // Of three readings, the stored one is dropped; the 40-day-old one comes first,
                // marked DISCARD, and the fresh one follows unchanged as ACCEPT.
                assertEquals(2, passed.size());
                assertEquals(ReviewAction.DISCARD, passed.get(0).getValidity());
                assertEquals(batch[2], passed.get(1));
                assertEquals(ReviewAction.ACCEPT, passed.get(1).getValidity());
                // Reset so that the wait loop for the second batch runs again.
                code[0] = -1;
            } else {
                assertEquals(1, code[0]);
            }
        }
    }

    private static Measurement reading(long millis) {
        Time time = new Time();
        time.set(millis);
        // An 80 kg scale reading from a fixed device, timed at millis.
        return MdcDevSpecProfileScale.createFromValue(X73DeviceInfo.create("scale-1", "Scale"), 80f,
                Dimension.MDC_DIM_KILO_G, time.format3339(false));
    }

    /** The warning with this title that is showing (other dialogs of the screen may show too). */
    static AlertDialog showing(String title) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof AlertDialog && d.isShowing() && title.equals(String.valueOf(shadowOf((AlertDialog) d).getTitle()))) {
                return (AlertDialog) d;
            }
        }
        // Fails the test outright instead of returning null.
        throw new AssertionError("no dialog " + title);
    }

    static GregorianCalendar calendar(long millis) {
        GregorianCalendar cal = new GregorianCalendar();
        cal.setTimeInMillis(millis);
        return cal;
    }

    /** Lets the background tasks finish and their results reach the main thread. */
    static void idle() throws InterruptedException {
        // Five rounds of idling with 20 ms sleeps let background threads post their results; the
        // last idle runs whatever the final sleep let them post.
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
