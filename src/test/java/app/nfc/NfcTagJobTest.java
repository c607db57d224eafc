/*
 * Drives BloodPressureActivity and WeightActivity with NFC intents built by tagIntent, as
 * foreground dispatch delivers them. A device record of the form "#address&BP&time&key=value…"
 * fills systolic, diastolic and heart rate, and a tag with IdCard's MIME type saves the form and
 * finishes the screen. The results arrive from background work, so each wait loops idle() up to
 * 600 times, which is at least 30 s of sleeps. The NFC feature is switched on before any activity
 * is built.
 */
package app.nfc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.os.Looper;
import android.widget.EditText;

import at.ac.valvorix.commons.droid.nfc.ndef.IdCard;
import at.ac.valvorix.commons.measurement.measurementhelpers.MdcDevSpecProfileBp;
import at.ac.valvorix.commons.measurement.measurementhelpers.MdcDevSpecProfileScale;
import at.ac.valvorix.diabcare.StartApp;
import at.ac.valvorix.diabcare.gui.BloodPressureActivity;
import at.ac.valvorix.diabcare.gui.WeightActivity;
import at.ac.valvorix.diabcare.persistence.ObservationContract.MeasurementEntry;
import at.ac.valvorix.herzmobil2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;


/**
 * An input screen takes NFC tags by foreground dispatch; a legacy device tag's measurement
 * record is read and fills the form, a user tag saves it.
 */
@RunWith(RobolectricTestRunner.class)
public class NfcTagJobTest {

    /**
     * The same bytes serve as the mock Tag's id and as EXTRA_ID.
     */
    static final byte[] TAG_ID = {0x04, 0x11, 0x22, 0x33};

    @Test
    public void bloodPressureTagFillsTheForm() throws Exception {
        StartApp.prepareHost();
        // The NFC feature is turned on before the activity is built.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        ActivityController<BloodPressureActivity> controller = Robolectric.buildActivity(BloodPressureActivity.class).setup();
        BloodPressureActivity activity = controller.get();
        // After setup, the activity is the one registered for foreground dispatch.
        assertSame(activity, shadowOf(NfcAdapter.getDefaultAdapter(activity)).getEnabledActivity());

        // sbp, dbp and hrt go to the three fields checked below. map is sent but not checked on
        // the form.
        NdefRecord record = NdefRecord.createMime("application/octet-stream",
                "#00:11:22:33:44:55&BP&2024-03-14T08:00:00&sbp=128&dbp=84&hrt=66&map=99".getBytes());
        controller.newIntent(tagIntent(new NdefMessage(record)));
        EditText systolic = activity.findViewById(R.id.bp_systole);
        // The loop stops as soon as the systolic field has text, or after 600 rounds.
        for (int i = 0; i < 600 && systolic.getText().length() == 0; i++) {
            idle();
        }

        assertEquals("128", ((EditText) activity.findViewById(R.id.bp_systole)).getText().toString());
        assertEquals("84", ((EditText) activity.findViewById(R.id.bp_diastole)).getText().toString());
        assertEquals("66", ((EditText) activity.findViewById(R.id.bp_heartrate)).getText().toString());

        // the user's card saves the reading with the time it was read
        long read = System.currentTimeMillis();
        controller.newIntent(tagIntent(new NdefMessage(NdefRecord.createMime(IdCard.MIME_TYPE, "jane.doe".getBytes()))));
        // Saving finishes the activity, so isFinishing marks the end of the save.
        for (int i = 0; i < 600 && !activity.isFinishing(); i++) {
            idle();
        }
        try (Cursor c = activity.getContentResolver().query(MeasurementEntry.CONTENT_URI,
                new String[] {MeasurementEntry.TIME}, "msmt_type = ?", new String[] {MdcDevSpecProfileBp.MSMT_TYPE}, null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertTrue(Math.abs(java.time.OffsetDateTime.parse(c.getString(0)).toInstant().toEpochMilli() - read) < 120_000);
        }
    }

    @Test
    public void readingThatArrivesAfterTheScreenWasLeftStillFillsTheForm() throws Exception {
        StartApp.prepareHost();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        ActivityController<BloodPressureActivity> controller = Robolectric.buildActivity(BloodPressureActivity.class).setup();
        // the screen's success sound refuses a call in a wrong state, as a device's player does
        shadowOf((MediaPlayer) ReflectionHelpers.getField(controller.get(), "successPlayer"))
                .setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        controller.newIntent(tagIntent(new NdefMessage(NdefRecord.createMime("application/octet-stream",
                "#00:11:22:33:44:55&BP&2024-03-14T10:00:00&sbp=125&dbp=80&hrt=64&map=95".getBytes()))));
        // the user leaves the screen before the tag's reading comes back with its sound
        controller.pause().stop();
        EditText systolic = controller.get().findViewById(R.id.bp_systole);
        for (int i = 0; i < 600 && systolic.getText().length() == 0; i++) {
            idle();
        }
        assertEquals("125", systolic.getText().toString());
    }

    @Test
    public void unusableTagIsSkippedAndUserTagSaves() throws Exception {
        StartApp.prepareHost();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        // a tag with nothing readable leaves the screen free for the next tag
        ActivityController<BloodPressureActivity> bp = Robolectric.buildActivity(BloodPressureActivity.class).setup();
        // A text record carries no usable reading. After 40 idle rounds, the next tag must still
        // be accepted.
        bp.newIntent(tagIntent(new NdefMessage(NdefRecord.createTextRecord("en", "hello"))));
        for (int i = 0; i < 40; i++) {
            idle();
        }
        bp.newIntent(tagIntent(new NdefMessage(NdefRecord.createMime("application/octet-stream",
                "#00:11:22:33:44:55&BP&2024-03-14T09:00:00&sbp=131&dbp=85&hrt=70&map=100".getBytes()))));
        EditText systolic = bp.get().findViewById(R.id.bp_systole);
        for (int i = 0; i < 600 && systolic.getText().length() == 0; i++) {
            idle();
        }
        assertEquals("131", systolic.getText().toString());

        // the user's card on a filled-in form saves it
        ActivityController<WeightActivity> weight = Robolectric.buildActivity(WeightActivity.class).setup();
        ((EditText) weight.get().findViewById(R.id.bwt_field)).setText("77.5");
        weight.newIntent(tagIntent(new NdefMessage(NdefRecord.createMime(IdCard.MIME_TYPE, "jane.doe".getBytes()))));
        for (int i = 0; i < 600 && !weight.get().isFinishing(); i++) {
            idle();
        }
        // Finishing confirms that the save path was taken and the loop did not simply run out.
        assertTrue(weight.get().isFinishing());
        try (Cursor c = weight.get().getContentResolver().query(MeasurementEntry.CONTENT_URI,
                new String[] {"msmt_type"}, "msmt_type = ?", new String[] {MdcDevSpecProfileScale.MSMT_TYPE}, null)) {
            assertEquals(1, c.getCount());
        }
    }

    /** The intent the NFC service sends through the foreground dispatch for an NDEF tag. */
    static Intent tagIntent(NdefMessage message) {
        // Builds a Tag through the hidden createMockTag factory. The two technology entries are
        // each paired with their own extras Bundle, so both arrays must stay the same length.
        Tag tag = ReflectionHelpers.callStaticMethod(Tag.class, "createMockTag",
                ClassParameter.from(byte[].class, TAG_ID),
                ClassParameter.from(int[].class, new int[] {1, 6}),
                ClassParameter.from(Bundle[].class, new Bundle[] {new Bundle(), new Bundle()}),
                ClassParameter.from(long.class, 1L));
        // Carries the tag, its id and the NDEF message array, as the activity's onNewIntent
        // receives them.
        return new Intent(NfcAdapter.ACTION_TECH_DISCOVERED)
                .putExtra(NfcAdapter.EXTRA_TAG, tag)
                .putExtra(NfcAdapter.EXTRA_ID, TAG_ID)
                .putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[] {message});
    }

    /** Lets the reader's and pre-processing's background work go on and their results reach the screen. */
    static void idle() throws InterruptedException {
        // Runs queued main-looper work, then sleeps 50 ms so background threads can post their
        // results for the next round.
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(50);
    }
}
