/*
 * Turns the OK button of the no-device dialog into a cancel, so the dialog's cancel listener runs
 * exactly as it does on a back press.
 */
package at.ac.valvorix.commons.openhealth;

import android.content.DialogInterface;

class DismissClickListener implements DialogInterface.OnClickListener {

    final ShowNoDeviceRunnable owner;

    DismissClickListener(ShowNoDeviceRunnable owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        // cancel to trigger ExitOnCancelListener.onCancel()
        dialogInterface.cancel();
    }
}
