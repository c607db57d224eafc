/*
 * Closes the app when the no-device dialog is cancelled. It starts InactivityTimer's ExitActivity
 * in a new task that clears the existing one.
 */
package at.ac.valvorix.commons.openhealth;

import android.content.DialogInterface;
import android.content.Intent;

import at.ac.valvorix.commons.droid.util.gui.InactivityTimer;

import org.slf4j.Logger;

class ExitOnCancelListener implements DialogInterface.OnCancelListener {

    final ShowNoDeviceRunnable owner;

    ExitOnCancelListener(ShowNoDeviceRunnable owner) {
        this.owner = owner;
    }

    @Override
    public void onCancel(DialogInterface dialogInterface) {
        LOGGER.debug("Will need to close the app");
        Intent intent = new Intent(owner.reader.activity, InactivityTimer.ExitActivity.class);
        // NEW_TASK together with CLEAR_TASK removes every activity of the task before ExitActivity
        // starts, so nothing is left to return to.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("at.ac.valvorix.commons.droid.util.gui.InactivityTimer.EXTRA_AUTOCLOSE", true);
        // clear the back stack and quit
        owner.reader.activity.startActivity(intent);
    }

    private final static Logger LOGGER = OpenHealthServiceLibReader.logger;
}
