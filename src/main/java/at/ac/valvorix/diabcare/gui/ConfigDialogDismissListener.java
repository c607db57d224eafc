/*
 * When the new-configuration dialog is dismissed, this reports it to the main activity's dialog
 * helper as paused under the tag "NEW_CONFIG_DLG".
 */
package at.ac.valvorix.diabcare.gui;

import android.content.DialogInterface;

class ConfigDialogDismissListener implements DialogInterface.OnDismissListener {
    final NewConfigHintRunnable owner;

    ConfigDialogDismissListener(NewConfigHintRunnable owner) {
        this.owner = owner;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        MainActivity.logger.debug("onDismiss: ");
        // The activity is reached through the owner chain, from the hint runnable through its own
        // owner.
        this.owner.owner.activity.dialogHelper.onDialogPause("NEW_CONFIG_DLG");
    }
}
