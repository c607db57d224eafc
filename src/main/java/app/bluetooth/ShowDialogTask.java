/*
 * Wraps a dialog builder so that runOnUiThread can show the dialog on the UI thread.
 */
package app.bluetooth;

import android.app.AlertDialog;

final class ShowDialogTask implements Runnable {

    final AlertDialog.Builder builder;

    ShowDialogTask(AlertDialog.Builder builder) {
        this.builder = builder;
    }

    @Override
    public void run() {
        builder.show();
    }
}
