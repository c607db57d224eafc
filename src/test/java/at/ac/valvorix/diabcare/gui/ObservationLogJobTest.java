/*
 * Persists a weight and, an hour later, a blood sugar, opens the observation log and waits until
 * both rows are listed, newest first. It checks the sugar row's date and value and the weight
 * row's value and icon, then long-presses the weight row and clicks the comment button to see
 * CommentActivity started with a measurement id. Last it unticks weight in the filter dialog and
 * waits until one row remains. awaitRows is the shared wait for every step: it idles the main
 * looper and polls the list adapter's count.
 */
package at.ac.valvorix.diabcare.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import app.device.X73DeviceInfo;
import app.nomenclature.Dimension;
import at.ac.valvorix.commons.measurement.measurementhelpers.MdcDevSpecProfileGlucose;
import at.ac.valvorix.commons.measurement.measurementhelpers.MdcDevSpecProfileScale;
import at.ac.valvorix.diabcare.StartApp;
import at.ac.valvorix.herzmobil2.R;

import java.time.OffsetDateTime;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * A saved measurement shows in the observation log as a row of its type with its icon; the
 * filter hides its type; a long press offers data to add that refers to it.
 */
@RunWith(RobolectricTestRunner.class)
public class ObservationLogJobTest {

    @Test
    public void weightRowIsShownFilteredAndOffersReferencedData() throws Exception {
        StartApp.prepareHost();
        // 82.5 kilograms at a time an hour before the sugar, so the weight is expected as the
        // second row.
        MdcDevSpecProfileScale.createFromValue(X73DeviceInfo.create("SN-1", "Scale"), 82.5f,
                Dimension.MDC_DIM_KILO_G, "2026-12-15T08:00:00+01:00").persist();
        // a blood sugar as the meter readers make it, an hour later: shown first, with its date and time
        MdcDevSpecProfileGlucose.createFromValue(X73DeviceInfo.create("SN-2", "Meter"), 104,
                MdcDevSpecProfileGlucose.GLUCOSE_DEFAULT, new Date(OffsetDateTime.parse("2026-12-15T09:00:00+01:00")
                        .toInstant().toEpochMilli()), null).persist();

        ObservationLogFragmentActivity activity =
                Robolectric.buildActivity(ObservationLogFragmentActivity.class).setup().get();
        // Two rows are expected: the sugar at position 0 and the weight at position 1.
        ListView list = awaitRows(activity, 2);
        View sugar = list.getAdapter().getView(0, null, list);
        // The check requires the measurement's year in the shown text and no question mark
        // anywhere in it.
        String shown = ((TextView) sugar.findViewById(R.id.obs_log_date_time)).getText().toString();
        assertTrue(shown, shown.contains("2026") && !shown.contains("?"));
        TextView sugarEntry = sugar.findViewById(R.id.obs_log_entry);
        // The entry text may still be empty when the row is built, so this waits up to 100 rounds
        // of 50 ms, about five seconds, idling the looper each round.
        for (int i = 0; i < 100 && sugarEntry.getText().length() == 0; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(sugarEntry.getText().toString(), sugarEntry.getText().toString().contains("104"));
        View row = list.getAdapter().getView(1, null, list);
        TextView entry = row.findViewById(R.id.obs_log_entry);
        for (int i = 0; i < 100 && entry.getText().length() == 0; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(entry.getText().toString(), entry.getText().toString().contains("82.5"));
        assertNotNull(((ImageView) row.findViewById(R.id.obs_log_icon)).getDrawable());

        // long press: the dialog's buttons start the screens that add data referring to the row
        list.getOnItemLongClickListener().onItemLongClick(list, row, 1, 0);
        AlertDialog add = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog's buttons are found by tag, the class name of the screen each one starts.
        Button comment = add.findViewById(android.R.id.content).findViewWithTag(CommentActivity.class.getName());
        comment.performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(CommentActivity.class.getName(), started.getComponent().getClassName());
        // The extra carries the id of the long-pressed measurement; only a positive value is
        // checked, as the persisted id is not known here.
        assertTrue(started.getIntExtra("at.ac.valvorix.pocdroid.nfc2.msmt_id", -1) > 0);

        // filter: untick weight and apply
        activity.xmlOpenFilterDlg(null);
        ShadowLooper.idleMainLooper();
        // The filter dialog is a DialogFragment tagged with FilterDlg's class name; its Dialog
        // gives access to the checkboxes and the OK button.
        Dialog filter = ((DialogFragment) activity.getFragmentManager()
                .findFragmentByTag(ObservationLogFragmentActivity.FilterDlg.class.getName())).getDialog();
        ((CheckBox) filter.findViewById(R.id.filter_cb_weight)).setChecked(false);
        filter.findViewById(R.id.filter_ok).performClick();
        // After the filter is applied, only the sugar row may remain; awaitRows fails if the count
        // does not reach one within its wait.
        awaitRows(activity, 1);
    }

    /**
     * Polls up to 100 times, idling the main looper and then sleeping 50 ms, about five seconds in
     * all, and returns the list as soon as its adapter holds exactly the asked number of rows.
     */
    private static ListView awaitRows(ObservationLogFragmentActivity activity, int rows) throws InterruptedException {
        ListView list = null;
        for (int i = 0; i < 100; i++) {
            ShadowLooper.idleMainLooper();
            list = activity.findViewById(android.R.id.list);
            // An exact match, not at least: when one row is asked for, a list still showing two
            // keeps the loop waiting.
            if (list != null && list.getAdapter() != null && list.getAdapter().getCount() == rows) {
                return list;
            }
            Thread.sleep(50);
        }
        // On timeout the assertion reports the last count seen, or -1 when the list or its adapter
        // never appeared.
        assertEquals(rows, list == null || list.getAdapter() == null ? -1 : list.getAdapter().getCount());
        return list;
    }
}
