/*
 * Dialog button listener that marks the owning turn-on-box dialog as confirmed when clicked; which
 * button was pressed is ignored.
 */
package at.ac.valvorix.commons.openhealth;

import android.content.DialogInterface;

import at.ac.valvorix.commons.openhealth.OpenHealthServiceLibReader.TurnOnBoxDialog;

class ConfirmDeviceListener implements DialogInterface.OnClickListener {

    final TurnOnBoxDialog dialog;

    ConfirmDeviceListener(TurnOnBoxDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        this.dialog.confirmed = true;
    }
}
