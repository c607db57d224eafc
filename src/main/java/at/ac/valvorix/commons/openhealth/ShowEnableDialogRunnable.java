/*
 * Shows the given AlertDialog.Builder when run; whoever creates the builder sets its buttons and
 * listeners.
 */
package at.ac.valvorix.commons.openhealth;

import android.app.AlertDialog;

class ShowEnableDialogRunnable implements Runnable {

    final OpenHealthServiceLibReader reader;
    final AlertDialog.Builder builder;

    ShowEnableDialogRunnable(OpenHealthServiceLibReader owner, AlertDialog.Builder builder) {
        this.reader = owner;
        this.builder = builder;
    }

    @Override
    public void run() {
        builder.show();
    }
}
