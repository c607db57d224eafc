/*
 * Wraps AlertDialog.Builder.show in a Runnable, so the dialog is only created and displayed when
 * run is called.
 */
package at.ac.valvorix.diabcare.nfc2;

import android.app.AlertDialog;

class ShowDialogRunnable implements Runnable {

    final NFCAwareActivity activity;
    final AlertDialog.Builder builder;


    ShowDialogRunnable(final NFCAwareActivity activity, final AlertDialog.Builder builder) {
        this.activity = activity;
        this.builder = builder;
    }


    @Override
    public void run() {
        builder.show();
    }
}
