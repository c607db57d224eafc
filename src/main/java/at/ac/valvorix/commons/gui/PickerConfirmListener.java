/*
 * Confirm handler of a DecimalNumberPicker dialog: on click it reads the picker's current value as
 * a string and hands it to the dialog's listener, if one is set.
 */
package at.ac.valvorix.commons.gui;

import android.content.DialogInterface;

class PickerConfirmListener implements DialogInterface.OnClickListener {
    final DecimalNumberPicker.DecimalNumberPickerDialog dialog;
    final DecimalNumberPicker picker;
    PickerConfirmListener(DecimalNumberPicker.DecimalNumberPickerDialog dialog, final DecimalNumberPicker picker) {
        this.dialog = dialog;
        this.picker = picker;
    }
    public void onClick(DialogInterface dialog, int whichButton) {
        DecimalNumberPicker.log.debug("Pass the value back to the caller");
        // The onClick parameter named dialog shadows the field, so this.dialog is needed to reach
        // the picker dialog's listener.
        if (this.dialog.listener != null)
            this.dialog.listener.onValueSelected(picker.getStringValue());
    }
}
