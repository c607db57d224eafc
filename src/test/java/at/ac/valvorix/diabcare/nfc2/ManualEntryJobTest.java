/*
 * Robolectric tests of the input screens' manual entry: they fill fields, use the date and time
 * pickers and press save, then check whether the activity finishes and what reached the
 * observation and measurement providers. A screen that accepts the input finishes and writes rows.
 * One that rejects it shows an AlertDialog and stays open, which assertRejected checks after each
 * invalid case.
 */
package at.ac.valvorix.diabcare.nfc2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.text.format.Time;
import android.widget.EditText;

import at.ac.valvorix.commons.measurement.measurementhelpers.MdcDevSpecProfileScale;
import at.ac.valvorix.diabcare.StartApp;
import at.ac.valvorix.diabcare.gui.BloodPressureActivity;
import at.ac.valvorix.diabcare.gui.NoteActivity;
import at.ac.valvorix.diabcare.gui.WeightActivity;
import at.ac.valvorix.diabcare.persistence.ObservationContract.MeasurementEntry;
import at.ac.valvorix.diabcare.persistence.ObservationContract.ObservationEntry;
import at.ac.valvorix.herzmobil2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** A value entered by hand on an input screen is validated, dated and saved. */
@RunWith(RobolectricTestRunner.class)
public class ManualEntryJobTest {

    @Test
    public void weightEnteredWithPickedDateIsSaved() {
        StartApp.prepareHost();
        WeightActivity activity = Robolectric.buildActivity(WeightActivity.class).setup().get();

        ((EditText) activity.findViewById(R.id.bwt_field)).setText("82.5");
        activity.findViewById(R.id.poc_date).performClick();
        ShadowLooper.idleMainLooper();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months are zero-based, so 2 is March and the stored time starts with
        // 2024-03-14.
        picker.updateDate(2024, 2, 14);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        activity.findViewById(R.id.xml_save).performClick();
        ShadowLooper.idleMainLooper();

        // Only a save that passes validation finishes the screen.
        assertTrue(activity.isFinishing());
        // Rows are key/value pairs; the loop keeps the last value seen for the weight key and for
        // the absolute-time key.
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
                ObservationEntry.CONTENT_URI, new String[] {"key", "value"}, null, null, null)) {
            String weight = null;
            String time = null;
            while (c.moveToNext()) {
                if (c.getString(0).equals(MdcDevSpecProfileScale.WEIGHT)) weight = c.getString(1);
                if (c.getString(0).equals("MDC_ATTR_TIME_ABS")) time = c.getString(1);
            }
            assertEquals("82.5", weight);
            assertTrue(time, time.startsWith("2024-03-14T"));
        }
    }

    @Test
    public void dateAndTimePickedAfterARotationAreTaken() {
        StartApp.prepareHost();
        ActivityController<WeightActivity> controller = Robolectric.buildActivity(WeightActivity.class).setup();
        controller.get().findViewById(R.id.poc_date).performClick();
        ShadowLooper.idleMainLooper();
        // Recreated while the picker is open; the pick made in the dialog shown latest must still
        // reach the new activity instance.
        controller.recreate();
        DatePickerDialog datePicker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        datePicker.updateDate(2024, 2, 14);
        datePicker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // controller.get() returns the activity after recreation, so this checks the new
        // instance's time text.
        assertTrue(controller.get().getPocTimeText(), controller.get().getPocTimeText().startsWith("2024-03-14T"));

        controller.get().findViewById(R.id.poc_time).performClick();
        ShadowLooper.idleMainLooper();
        controller.recreate();
        TimePickerDialog timePicker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // 7:30 in 24-hour form, so the formatted time contains T07:30.
        timePicker.updateTime(7, 30);
        timePicker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(controller.get().getPocTimeText(), controller.get().getPocTimeText().contains("T07:30"));
    }

    @Test
    public void valuesOutsideTheScreensRulesAreNotSaved() {
        StartApp.prepareHost();
        // weight above the kg range
        WeightActivity weight = Robolectric.buildActivity(WeightActivity.class).setup().get();
        ((EditText) weight.findViewById(R.id.bwt_field)).setText("301");
        // assertRejected leaves the same activity open, so the next case reuses it after changing
        // one field.
        assertRejected(weight);
        // a time more than an hour ahead
        ((EditText) weight.findViewById(R.id.bwt_field)).setText("80");
        Time later = new Time();
        // Two hours ahead, past the hour allowed.
        later.set(System.currentTimeMillis() + 2 * 3600_000L);
        // format3339(false) gives an RFC 3339 string that includes the time of day.
        weight.setPocDateTime(later.format3339(false));
        assertRejected(weight);
        // systolic below diastolic, each within its own range
        BloodPressureActivity bp = Robolectric.buildActivity(BloodPressureActivity.class).setup().get();
        ((EditText) bp.findViewById(R.id.bp_systole)).setText("80");
        ((EditText) bp.findViewById(R.id.bp_diastole)).setText("120");
        ((EditText) bp.findViewById(R.id.bp_heartrate)).setText("70");
        assertRejected(bp);
        // a note must not be empty
        NoteActivity note = Robolectric.buildActivity(NoteActivity.class).setup().get();
        // Nothing is entered at all.
        assertRejected(note);

        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
                MeasurementEntry.CONTENT_URI, null, null, null, null)) {
            // None of the four rejected saves wrote a measurement row.
            assertEquals(0, c.getCount());
        }
    }

    private static void assertRejected(Activity activity) {
        activity.findViewById(R.id.xml_save).performClick();
        ShadowLooper.idleMainLooper();
        // The latest dialog has to be the error that save just opened; it is dismissed so it does
        // not stay showing while the next case runs.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof AlertDialog && dialog.isShowing());
        dialog.dismiss();
        assertFalse(activity.isFinishing());
    }
}
