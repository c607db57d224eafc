/*
 * Button handler of the device selection dialog that tells the dialog to save its current
 * selection as the previous one.
 */
package at.ac.valvorix.commons.openhealth;

import android.content.DialogInterface;

class RememberSelectionListener implements DialogInterface.OnClickListener {

    final OpenHealthServiceLibReader.DeviceSelectionDialog dialog;

    RememberSelectionListener(OpenHealthServiceLibReader.DeviceSelectionDialog dlg) {
        this.dialog = dlg;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        // memorize the value
        dialog.savePreviousSelection();
    }
}
