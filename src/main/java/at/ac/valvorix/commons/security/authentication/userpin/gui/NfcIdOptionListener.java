/*
 * Click listener for the PIN dialog's NFC option. It starts RequestNfcTagIdActivity from the
 * dialog's host activity with request code 10, so the captured tag ID comes back to that
 * activity's onActivityResult under that code.
 */
package at.ac.valvorix.commons.security.authentication.userpin.gui;

import android.content.DialogInterface;
import android.content.Intent;

import at.ac.valvorix.commons.droid.security.authentication.userpin.gui.RequestNfcTagIdActivity;

/**
 * Opens the activity to define the NFC tag ID.
 *
 */ 
class NfcIdOptionListener implements DialogInterface.OnClickListener {
    
    /**
     * The dialog is kept only to reach its current activity when the option is clicked.
     */
    final SetPinDialog dialog;

    NfcIdOptionListener(SetPinDialog dialog) {
        this.dialog = dialog;
    }
    
    @Override
    public void onClick(DialogInterface dlg, int which) {
        SetPinDialog.log.debug("Launching dialog to define the NFC tag ID");
        Intent nfcCaptureIntent = new Intent(dialog.getActivity(), RequestNfcTagIdActivity.class);
        dialog.getActivity().startActivityForResult(nfcCaptureIntent, 10);
    }
}
