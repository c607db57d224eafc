/*
 * Logs when the protection dialog is shown and changes nothing else.
 */
package at.ac.valvorix.commons.droid.application.config;

import static at.ac.valvorix.commons.droid.application.config.ApplicationConfigPreferences.logger;

import android.content.DialogInterface;

class DialogShowListener implements DialogInterface.OnShowListener {

    final ApplicationConfigPreferences owner;

    DialogShowListener(ApplicationConfigPreferences owner) {
        this.owner = owner;
    }

    @Override
    public void onShow(DialogInterface dialog) {
        logger.debug("onShow: " + dialog);
    }
}
