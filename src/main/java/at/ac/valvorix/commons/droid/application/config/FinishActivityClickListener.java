/*
 * Backs the protection dialog's negative button by finishing the given activity, so leaving the
 * password prompt also leaves the settings screen.
 */
package at.ac.valvorix.commons.droid.application.config;

import static at.ac.valvorix.commons.droid.application.config.ApplicationConfigPreferences.logger;

import android.app.Activity;
import android.content.DialogInterface;

class FinishActivityClickListener implements DialogInterface.OnClickListener {

    final ApplicationConfigPreferences owner;

    final Activity activity;

    FinishActivityClickListener(ApplicationConfigPreferences owner, Activity activity) {
        this.owner = owner;
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        logger.debug("negative click - finish activity");
        activity.finish();

    }
}
