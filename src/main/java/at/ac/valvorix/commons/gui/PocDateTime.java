/*
 * Keeps one date-and-time value behind a pair of buttons, showing the date on one and the time on
 * the other. The buttons, the dialog fragments and the picker dialogs all share this object's
 * Time: pickers open at its current fields and write back through onDateSet and onTimeSet, which
 * refresh only the matching label. setTimestamp replaces the whole value from an RFC 3339 string
 * or the clock, then refreshes both labels. setError marks both buttons and, on an
 * NFCAwareActivity, routes their clicks to the activity's pickers.
 */
package at.ac.valvorix.commons.gui;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.TimeFormatException;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TimePicker;

import app.haptics.Haptics;
import at.ac.valvorix.commons.droid.sntp.Clock;
import at.ac.valvorix.diabcare.nfc2.NFCAwareActivity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A class aggregating and managing separate time and date views.
 */
public class PocDateTime implements DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener {

    /**
     * A new Time starts on 1 January 1970, which getTimestamp treats as unset and reports as null.
     */
    private Time time;
    final Button timeButton;
    final Button dateButton;
    final Context context;
    private static final Logger log = LoggerFactory.getLogger(PocDateTime.class);
    private final TimeFormatter formatter = TimeFormatter.getInstance();

    /**
     * Labels are not filled here; they stay as they are until setTimestamp or a picker callback
     * runs.
     */
    public PocDateTime(Button timeButton, Button dateButton, Context context) {
        this.timeButton = timeButton;
        this.dateButton = dateButton;
        this.context = context;
        time = new Time();
    }

    /**
     * Formats the time and sets it as the label of the time button.
     */
    private void updateTimeText() {
        timeButton.setText(formatter.formatTime(time));
    }

    /**
     * Sets the date into the internal Time object and updates the label of
     * the date button.
     */
    public void onDateSet(DatePicker view, int year, int monthOfYear,
            int dayOfMonth) {
        log.debug("onDateSet");
        // DatePicker months are 0-based like Time.month, so they are copied directly; hour and
        // minute are kept and only the date label is refreshed.
        time.year = year;
        time.month = monthOfYear;
        time.monthDay = dayOfMonth;

        updateDateText();
    }

    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        // Seconds are left as they were, so after an adjustment to 23:59:59, picking 10:15 yields
        // 10:15:59.
        time.minute = minute;
        time.hour = hourOfDay;

        updateTimeText();
    }

    private void updateDateText() {
        dateButton.setText(formatter.formatDate(time));
    }

    public String getTimestamp() {
        // format3339(false) gives the full date-time with offset; any moment on the epoch day in
        // the local zone yields null instead.
        return Time.isEpoch(time) ? null : time.format3339(false);
    }

    public long getMillis() {
        // Converts the current fields to epoch milliseconds, taking the daylight-saving flag into
        // account.
        return time.toMillis(false);
    }

    /**
     * A null timestamp means "now" from the app's Clock rather than an error.
     */
    public void setTimestamp(String ts) {
        if (ts == null) {
            time = new Time();
            time.set(Clock.now());
        } else {
            try {
                time.parse3339(ts);
                // parse3339 switches the Time to UTC when the string carries an offset; copying
                // through millis into a fresh Time puts it back in the default zone, so pickers
                // and labels show local fields.
                Time time2 = new Time();
                time2.set(time.toMillis(false));
                time = time2;
            } catch (TimeFormatException e) {
                // If the provided timestamp is somehow corrupted, recover by
                // setting the time to now
                time.set(Clock.now());
                log.warn("Couldn't parse provided timestamp (it might be null");
            }
        }

        // Both labels are refreshed because any field may have changed, including on the
        // parse-failure path.
        updateDateText();
        updateTimeText();
    }

    /**
     * A null or empty message clears the error marks but leaves any click listener installed
     * earlier in place.
     */
    public void setError(CharSequence s) {
        timeButton.setError(s);
        dateButton.setError(s);

        // Intercept button clicks only if an error is passed
        if (!TextUtils.isEmpty(s)) {
            // The listener casts the context to NFCAwareActivity, which is why it is installed
            // only after the instanceof check.
            NfcPickerClickListener l = new NfcPickerClickListener(this);
            // Proceed, only if the provided context is an NFCAwareActivity
            if (context instanceof NFCAwareActivity) {
                timeButton.setOnClickListener(l);
                dateButton.setOnClickListener(l);
            }
        }
    }

    /**
     * The field is protected so the subclass's newInstance can fill it.
     */
    public static class DatePickerDialogFragment extends DialogFragment {
        protected PocDateTime pocDateTime;

        public static DatePickerDialogFragment newInstance(PocDateTime dt) {
            DatePickerDialogFragment f = new DatePickerDialogFragment();
            f.pocDateTime = dt;
            return f;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedStat) {
            log.debug("onCreateDlg");
            if (pocDateTime == null) {
                // Recreated by the system without newInstance, e.g. on rotation: the new
                // activity's PocDateTime takes the pick.
                pocDateTime = ((NFCAwareActivity) getActivity()).pocDateTime;
            }
            // Opens at the stored date and reports the pick back through pocDateTime.onDateSet.
            return new DatePickerDialog(getActivity(), pocDateTime,
                    pocDateTime.time.year, pocDateTime.time.month,
                    pocDateTime.time.monthDay);
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            super.onDismiss(dialog);
            Haptics.getInstance(getActivity()).vibrateShort();
            log.debug("DLG dismissed");
        }
    }

    /**
     * A date picker that, after closing, moves the time to 23:59:59 unless the chosen day is
     * today; super.onDismiss still gives the vibration.
     */
    public static class AdjustedTimeDatePickerDialog extends
            DatePickerDialogFragment {
        public static AdjustedTimeDatePickerDialog newInstance(PocDateTime dt) {
            AdjustedTimeDatePickerDialog f = new AdjustedTimeDatePickerDialog();
            f.pocDateTime = dt;

            return f;
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            super.onDismiss(dialog);
            log.debug("DLG dismissed");

            // Runs on every dismissal, including cancel, so an unchanged past date is also moved
            // to 23:59:59.
            adjustTimeIfNotToday();
        }

        private void adjustTimeIfNotToday() {
            // Adjust the time to the latest possible time, if it's not today
            log.debug("Setting the latest possible time within the date, if it's not today");
            Time now = new Time();
            now.set(Clock.now());
            Time msmt = new Time();
            msmt.set(pocDateTime.getMillis());

            // If the date is today, leave it alone
            if (msmt.format3339(true).equals(now.format3339(true))) {
                log.debug("it's today - nothing to do");
            } else {
                log.debug("it's NOT today - adjusting the time fild to 23:59:59");
                msmt.minute = 59;
                msmt.hour = 23;
                msmt.second = 59;
                // Written back through setTimestamp so both labels are refreshed.
                pocDateTime.setTimestamp(msmt.format3339(false));
            }
        }
    }

    public static class TimePickerDialogFragment extends DialogFragment {
        private PocDateTime pocDateTime;

        public static TimePickerDialogFragment newInstance(PocDateTime dt) {
            TimePickerDialogFragment f = new TimePickerDialogFragment();
            f.pocDateTime = dt;

            return f;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedState) {
            // pocDateTime is private here, so only newInstance or the fallback below can set it.
            if (pocDateTime == null) {
                // Recreated without newInstance, as in DatePickerDialogFragment.
                pocDateTime = ((NFCAwareActivity) getActivity()).pocDateTime;
            }
            // The final true selects the 24-hour clock; the pick returns through
            // pocDateTime.onTimeSet.
            return new TimePickerDialog(getActivity(), pocDateTime,
                    pocDateTime.time.hour, pocDateTime.time.minute, true);
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            super.onDismiss(dialog);
            Haptics.getInstance(getActivity()).vibrateShort();
        }
    }
}
