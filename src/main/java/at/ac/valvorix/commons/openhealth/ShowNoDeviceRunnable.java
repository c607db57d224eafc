/*
 * Reports that the wanted device was not found. It first shows a long toast that names the device
 * in debuggable builds. It then shows a cancelable error dialog whose OK button and cancel both
 * end in ExitOnCancelListener, which closes the app.
 */
package at.ac.valvorix.commons.openhealth;

import android.app.AlertDialog;
import android.widget.Toast;

import app.bradatec.config.BuildInfo;

import at.ac.valvorix.herzmobil2.R;

class ShowNoDeviceRunnable implements Runnable {

    final OpenHealthServiceLibReader reader;
    final String deviceName;

    ShowNoDeviceRunnable(final OpenHealthServiceLibReader owner, final String deviceName) {
        this.reader = owner;
        this.deviceName = deviceName;
    }

    @Override
    public void run() {
        Toast.makeText( reader.activity,
                BuildInfo.debuggable
                        ? reader.activity.getString(R.string.cha_toast_bt_no_device_debug, deviceName)
                        : reader.activity.getString(R.string.cha_toast_bt_no_device),
                Toast.LENGTH_LONG ).show();

        // seems that device was not found - show error
        AlertDialog.Builder noAgentWarn = new AlertDialog.Builder( reader.activity );
        // Because the dialog is cancelable, a back press also ends in the exit path, and
        // DismissClickListener cancels rather than dismisses so that OK takes that path too.
        noAgentWarn.setCancelable(true)
                .setTitle(R.string.cha_bt_device_not_paired_dlg_title)
                .setMessage(R.string.cha_bt_device_not_paired_dlg_msg)
                .setIcon(R.drawable.error_74x74)
                .setNegativeButton(android.R.string.ok, new DismissClickListener(this))
                .setOnCancelListener( new ExitOnCancelListener(this) )
                .show();
    }
}
