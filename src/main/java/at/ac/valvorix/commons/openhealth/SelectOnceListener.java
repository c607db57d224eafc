/*
 * Button handler of the device selection dialog that does nothing on click, so unlike
 * RememberSelectionListener it saves no selection.
 */
package at.ac.valvorix.commons.openhealth;

import android.content.DialogInterface;

class SelectOnceListener implements DialogInterface.OnClickListener {

    final OpenHealthServiceLibReader.DeviceSelectionDialog dialog;

    SelectOnceListener(OpenHealthServiceLibReader.DeviceSelectionDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        // do nothing
    }
}
