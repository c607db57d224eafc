/*
 * Number picker that offers decimal values from min to max in fixed steps. setRange builds the
 * values as decimal strings, and the wheel's integer positions 0 to n-1 index into them, so
 * getStringValue returns the string at the current position. setStringValue moves the wheel to the
 * nearest listed value. DecimalNumberPickerDialog reads range, step, initial value and title from
 * its arguments, shows such a picker, and wires the OK button to PickerConfirmListener with itself
 * and the picker. setRange must run before any value is set or read, since those use the array it
 * builds.
 */
package at.ac.valvorix.commons.gui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DecimalNumberPicker extends NumberPicker {

    static final Logger log = LoggerFactory.getLogger(DecimalNumberPicker.class);

    private String[] displayedValues;

    public DecimalNumberPicker(final Context context) {
        super(context);
    }

    public static final class DecimalNumberPickerDialog extends DialogFragment {

        public static String initialValueExtra =
            "at.ac.valvorix.commons.gui.DecimalNumberPicker.DecimalNumberPickerDialog.EXTRA_INITIAL_VALUE";

        public static String titleExtra =
            "at.ac.valvorix.commons.gui.DecimalNumberPicker.DecimalNumberPickerDialog.EXTRA_TITLE";

        public static String minValueExtra =
            "at.ac.valvorix.commons.gui.DecimalNumberPicker.DecimalNumberPickerDialog.EXTRA_MIN_VALUE";

        public static String maxValueExtra =
            "at.ac.valvorix.commons.gui.DecimalNumberPicker.DecimalNumberPickerDialog.EXTRA_MAX_VALUE";

        public static String stepExtra =
            "at.ac.valvorix.commons.gui.DecimalNumberPicker.DecimalNumberPickerDialog.EXTRA_STEP";

        /**
         * Interface implemented by clients that want to be notified when the number picker closes.
         */
        public interface OnValueSelectedListener {

            /**
             * Called when a value is selected in the dialog.
             * @param val The value that has been selected. Note that the value is represented as a
             *            string.
             */
            public void onValueSelected(String val);
        }

        /**
         * Null unless setListener is called.
         */
        OnValueSelectedListener listener;

        @Override
        public Dialog onCreateDialog(final Bundle savedInstanceState) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            final DecimalNumberPicker picker = new DecimalNumberPicker(getActivity());
            // A missing arguments bundle makes these calls fail; any exception here is logged and
            // rethrown as IllegalArgumentException naming the arguments.
            try {
                picker.setRange(
                    getArguments().getDouble(minValueExtra),
                    getArguments().getDouble(maxValueExtra),
                    getArguments().getDouble(stepExtra));
            } catch (Exception e) {
                final String msg = "At least min, max and step double values must be provided: " +
                    getArguments() + " Reason: " + e.getMessage();

                log.error(msg);
                throw new IllegalArgumentException(msg);
            }

            // A null, empty or non-numeric initial value leaves the selection unchanged.
            picker.setStringValue(getArguments().getString(initialValueExtra, null));

            final String title = getArguments().getString(titleExtra, null);
            if (!TextUtils.isEmpty(title)) {
                builder.setTitle(title);
            }

            builder.setView(picker)
                .setPositiveButton(getActivity().getString(android.R.string.ok),
                    new PickerConfirmListener(this, picker))
                .setCancelable(true);

            return builder.create();
        }

        public void setListener(final OnValueSelectedListener onValueSelectedListener) {
            this.listener = onValueSelectedListener;
        }
    }

    /**
     * Called from setRange each time the values are rebuilt.
     */
    private void setupPicker() {
        setDisplayedValues(displayedValues);
        setMinValue(0);
        setMaxValue(displayedValues.length - 1);
        // Wrapping is off, so the wheel stops at the first and last value instead of cycling from
        // max back to min.
        setWrapSelectorWheel(false);
        setLayoutParams(new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        // Keep the child views from taking the focus.
        setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
    }

    /**
     * Selects the displayed value closest to the given one. The scan stops as soon as the
     * distance no longer decreases.
     */
    private void setNearestValue(final double val) {
        double bestDistance = 0.0;
        int bestIndex = -1;
        int i = 0;
        while (i < displayedValues.length) {
            final double distance = Math.abs(val - Double.parseDouble(displayedValues[i]));
            // Relies on ascending values. With 1.0, 1.5, 2.0 and a target of 1.6, distances 0.6
            // and then 0.1 become best; 0.4 is not smaller, so the scan stops and index 1 is
            // selected. A tie such as 1.25 keeps the earlier index 0.
            if ((bestIndex == -1) || (distance < bestDistance)) {
                if (distance == 0.0) {
                    // We found the exact match - return it.
                    bestIndex = i;
                    break;
                } else {
                    bestDistance = distance;
                    bestIndex = i;
                }
            } else {
                break;
            }
            i++;
        }

        setValue(bestIndex);
    }

    public String getStringValue() {
        // getValue is a position in 0..length-1, as set up in setupPicker.
        return displayedValues[getValue()];
    }

    public void setStringValue(final String val) {
        if (!TextUtils.isEmpty(val)) {
            log.debug("setting value to: " + val);
            try {
                // A parse failure is only logged, so the selection stays as it was.
                setNearestValue(Double.parseDouble(val));
            } catch (NumberFormatException nfe) {
                log.error("Won't set non decimal value: " + val);
            }
        }
    }

    public void setRange(final double min, final double max, final double step) {
        displayedValues = createValues(min, max, step);
        setupPicker();
    }

    private String[] createValues(final double min, final double max, final double step) {
        final List<String> vals = new ArrayList<String>();
        // min 1.0, max 2.0 and step 0.5 give "1.0", "1.5", "2.0". max is included only when the
        // running decimal sum reaches it exactly.
        final BigDecimal decimalMax = BigDecimal.valueOf(max);
        // BigDecimal.valueOf goes through the double's shortest decimal string, so 0.1 is exactly
        // 0.1 and repeated adds do not drift. With doubles, min 0.0, max 0.3 and step 0.1 would
        // reach 0.30000000000000004 and drop 0.3.
        final BigDecimal decimalStep = BigDecimal.valueOf(step);
        for (BigDecimal i = BigDecimal.valueOf(min); i.compareTo(decimalMax) <= 0; i = i.add(decimalStep)) {
            // Double.toString renders whole numbers with a trailing .0, so 1 is listed as 1.0.
            vals.add(Double.toString(i.doubleValue()));
        }

        return vals.toArray(new String[vals.size()]);
    }
}
