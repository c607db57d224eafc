/*
 * Turns the purge-profiles debug checkbox into a one-shot action: a click sends the purge action
 * to a service in this app, shows a toast and unchecks the box again. Nothing is purged here; the
 * service receiving the action does the work.
 */
package at.ac.valvorix.commons.droid.application.config;

import static at.ac.valvorix.commons.droid.application.config.ApplicationConfigPreferences.logger;

import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.widget.Toast;

import app.resources.StringIds;

class PurgeProfilesClickListener implements Preference.OnPreferenceClickListener {

    final ApplicationConfigPreferences owner;

    final CheckBoxPreference checkBoxPref;

    PurgeProfilesClickListener(ApplicationConfigPreferences owner, CheckBoxPreference checkBoxPref) {
        this.owner = owner;
        this.checkBoxPref = checkBoxPref;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        logger.debug("Purge profiles clicked: " + preference);
        // The intent carries only the action string, with no extras.
        Intent deregIntent =
                new Intent("at.ac.valvorix.commons.droid.bradatec.observationprofile.ACTION_PURGE");
        logger.debug("Purging profiles w/ intent: " + deregIntent.toUri(Intent.URI_INTENT_SCHEME));
        // The intent names only an action; the package limits it to this app's service, as
        // Android rejects implicit service intents.
        deregIntent.setPackage(owner.getPackageName());
        owner.startService(deregIntent);
        Toast.makeText(owner.getApplicationContext(),
                       owner.getString(StringIds.dbg_purge_profiles_toast), Toast.LENGTH_LONG).show();
        // Resets the box the click just toggled, so it reads unchecked and works like a button on
        // the next click.
        checkBoxPref.setChecked(false);
        return true;
    }
}
