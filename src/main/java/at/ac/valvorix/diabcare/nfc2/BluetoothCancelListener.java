/*
 * When the Bluetooth prompt is cancelled, logs a warning and runs the runnable given at
 * construction, so the caller decides what declining means.
 */
package at.ac.valvorix.diabcare.nfc2;

import android.content.DialogInterface;

class BluetoothCancelListener implements DialogInterface.OnCancelListener {

    BluetoothCancelListener(NFCAwareActivity activity, Runnable runnable) {
        this.activity = activity;
        this.runnable = runnable;
    }

    final NFCAwareActivity activity;
    final Runnable runnable;


    @Override
    public void onCancel(DialogInterface dialog) {
        NFCAwareActivity.LOG.warn("Won't enable BT - will lead to connection issues");
        runnable.run();
    }
}
