/*
 * Ties a numeric element's edit field to a decimal number picker dialog. Gaining focus builds a
 * new picker from the element's label, min and max limits and step, and registers a
 * NumberPickerResultListener that writes the chosen value back into the element's edit field. It
 * then shows the picker under its class name as tag. Losing focus looks the dialog up by that same
 * tag and dismisses it, so show and lookup must keep using the identical string.
 */
package at.ac.valvorix.commons.bradatec.observationprofile;

import android.app.FragmentManager;
import android.os.Bundle;
import android.view.View;

import at.ac.valvorix.commons.gui.DecimalNumberPicker.DecimalNumberPickerDialog;

class NumericFocusListener implements View.OnFocusChangeListener {
    final NumericElement element;
    final FragmentManager fragmentManager;

    NumericFocusListener (NumericElement element, FragmentManager fragmentManager) {
        this.element = element;
        this.fragmentManager = fragmentManager;
    }// NumericFocusListener

    /**
     * Called when the focus state of a view has changed.
     *
     * @param v        The view whose state has changed.
     * @param hasFocus The new focus state of v.
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        NumericElement.LOG.debug("onFocusChange: " + hasFocus);
        if (hasFocus) {
            // show NumberPicker
            final DecimalNumberPickerDialog picker = new DecimalNumberPickerDialog();
            // The result listener gets this object so it can reach element.mEdit when a value
            // comes back.
            picker.setListener(new NumberPickerResultListener(this));
            final Bundle args = new Bundle();
            args.putString(DecimalNumberPickerDialog.titleExtra, this.element.readable.toString());
            args.putDouble(DecimalNumberPickerDialog.minValueExtra, this.element.limitMin);
            args.putDouble(DecimalNumberPickerDialog.maxValueExtra, this.element.limitMax);
            args.putDouble(DecimalNumberPickerDialog.stepExtra, this.element.step);
            picker.setArguments(args);

            try {
                // this may throw an exception when the activity is not active...
                picker.show(this.fragmentManager, DecimalNumberPickerDialog.class.getName());
                NumericElement.LOG.debug("DecimalNumberPicker shown");
            } catch (IllegalStateException e) {
                NumericElement.LOG.error("Couldn't show DecimalNumberPicker - no active activity: " + e);
            }
        } else {
            // remove NumberPicker
            final DecimalNumberPickerDialog dialog = (DecimalNumberPickerDialog) this.fragmentManager.findFragmentByTag(
                    DecimalNumberPickerDialog.class.getName()
            );
            // Null when no picker is present, for example after a failed show, so losing focus
            // then does nothing.
            if (dialog != null) {
                NumericElement.LOG.debug("DecimalNumberPicker dismissed");
                dialog.dismiss();
            }
        }
    }// onFocusChange

}
