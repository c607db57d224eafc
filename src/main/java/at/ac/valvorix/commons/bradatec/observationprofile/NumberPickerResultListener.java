package at.ac.valvorix.commons.bradatec.observationprofile;

import at.ac.valvorix.commons.gui.DecimalNumberPicker;

/**
 * Passes the value chosen in the picker dialog back to the focused numeric element.
 */
class NumberPickerResultListener implements DecimalNumberPicker.DecimalNumberPickerDialog.OnValueSelectedListener {
    final NumericFocusListener parent;

    NumberPickerResultListener (NumericFocusListener parent) {
        this.parent = parent;
    }

    /**
     * Receives the value entered in the picker and puts it into the numeric element's edit field.
     *
     * @param value The value returned by the picker
     */
    @Override
    public void onValueSelected(String value) {
        NumericElement.LOG.debug("Got value back: " + value);
        // The string is written as returned by the picker, without parsing here.
        this.parent.element.mEdit.setText(value);
    }
}
