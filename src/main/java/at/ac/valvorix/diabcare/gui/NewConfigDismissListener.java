/*
 * Positive-button listener for the new-config hint: closes the dialog, then reports the
 * confirmation to the main activity.
 */
package at.ac.valvorix.diabcare.gui;

import android.content.DialogInterface;

class NewConfigDismissListener implements DialogInterface.OnClickListener {
    NewConfigDismissListener(final NewConfigHintRunnable newConfigHintRunnable) {
        owner = newConfigHintRunnable;

    }

    final NewConfigHintRunnable owner;

    @Override
    public void onClick(DialogInterface dialog, int which) {

        // dismiss can throw IllegalArgumentException once the dialog's window is gone; catching it
        // means onNewConfigConfirmed below still runs.
        try {
            dialog.dismiss();
        } catch (IllegalArgumentException e) {
            MainActivity.LOGGER.warn("Cannot dismiss the new config dialog, since it is not shown anymore");
        }
        owner.owner.activity.onNewConfigConfirmed();
    }

}
