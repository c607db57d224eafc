/*
 * Closes the update dialog when its negative button is clicked and changes nothing else;
 * VersionCheckResultReceiver attaches it as the "no" button of the update dialog.
 */
package at.ac.valvorix.commons.droid.application.version;

import android.content.DialogInterface;

/**
 * Dismiss the versionCheck dialog
 */
class DismissDialogListener implements DialogInterface.OnClickListener {
    final VersionChecker.VersionCheckResultReceiver receiver;

    DismissDialogListener(VersionChecker.VersionCheckResultReceiver receiver) {
        this.receiver = receiver;
    }


    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
