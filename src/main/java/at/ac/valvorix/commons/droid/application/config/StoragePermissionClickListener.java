/*
 * Drives the database export from its debug checkbox: a click resets the box, then either requests
 * WRITE_EXTERNAL_STORAGE or, when it is already granted, calls the activity's
 * onRequestPermissionsResult directly with a granted result. Both paths use request code 201, so
 * the same handler opens the export dialog either way.
 */
package at.ac.valvorix.commons.droid.application.config;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static at.ac.valvorix.commons.droid.application.config.ApplicationConfigPreferences.logger;

import android.content.pm.PackageManager;
import android.preference.CheckBoxPreference;
import android.preference.Preference;

import androidx.core.app.ActivityCompat;

import androidx.core.content.ContextCompat;

class StoragePermissionClickListener implements Preference.OnPreferenceClickListener {

    final ApplicationConfigPreferences owner;

    final CheckBoxPreference checkBoxPref;

    StoragePermissionClickListener(ApplicationConfigPreferences owner, CheckBoxPreference checkBoxPref) {
        this.owner = owner;
        this.checkBoxPref = checkBoxPref;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        logger.debug("Pref clicked: " + preference);
        // Reset first so the checkbox never stays checked; it serves only as a trigger.
        checkBoxPref.setChecked(false);
        if (ContextCompat.checkSelfPermission(owner, WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            logger.warn("WRITE_EXTERNAL_STORAGE NOT GRANTED - will ask user");
            // Whether or not the platform wants a rationale shown, the same request is made; only
            // the log message differs.
            if (ActivityCompat.shouldShowRequestPermissionRationale(owner,
                                              WRITE_EXTERNAL_STORAGE)) {
                logger.warn("Requesting write external storage permission AFTER user DECLINED it previously");
                // 201 must match the case in
                // ApplicationConfigPreferences.onRequestPermissionsResult, otherwise the result
                // falls into its default branch and nothing happens.
                ActivityCompat.requestPermissions(owner,
                                                  new String[]{ WRITE_EXTERNAL_STORAGE },
                                                  201);
            } else {
                // first-time enabling - request permission right away
                logger.debug("Requesting location (coarse)");
                ActivityCompat.requestPermissions(owner,
                                                  new String[]{ WRITE_EXTERNAL_STORAGE },
                                                  201);
            }
        } else {
            logger.info("WRITE_EXTERNAL_STORAGE is granted");
            // Simulates a granted result; for its own branching the handler looks only at the
            // request code and the first grant value, so the export dialog opens without a system
            // prompt.
            owner.onRequestPermissionsResult(201,
                                             new String[]{ ACCESS_COARSE_LOCATION }, new int[]{ PackageManager.PERMISSION_GRANTED });
        }
        return true;
    }
}
