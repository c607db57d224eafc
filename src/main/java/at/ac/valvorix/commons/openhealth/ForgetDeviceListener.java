/*
 * Dialog button listener that erases the remembered device selection, using the turn-on-box
 * dialog's activity, and then resets that dialog to unconfirmed so a later confirm is needed
 * again.
 */
package at.ac.valvorix.commons.openhealth;

import static at.ac.valvorix.commons.openhealth.OpenHealthServiceLibReader.logger;

import android.content.DialogInterface;

import at.ac.valvorix.commons.openhealth.OpenHealthServiceLibReader.DeviceSelectionDialog;
import at.ac.valvorix.commons.openhealth.OpenHealthServiceLibReader.TurnOnBoxDialog;

class ForgetDeviceListener implements DialogInterface.OnClickListener {

    final TurnOnBoxDialog dialog;

    ForgetDeviceListener(TurnOnBoxDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        logger.debug("forgetting previously selecetd device....");
        DeviceSelectionDialog.clearPreviousSelection(this.dialog.getActivity());
        //restore to unconfirmed state
        this.dialog.confirmed = false;
    }
}
