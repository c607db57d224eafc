/*
 * Keeps the HTTP request logging list summary in step with the selection by formatting the new
 * value into the summary text. Returning true lets the preference store the new value.
 */
package at.ac.valvorix.commons.droid.application.config;

import android.preference.Preference;

import app.resources.StringIds;

class LogLevelChangeListener implements Preference.OnPreferenceChangeListener {

    final ApplicationConfigPreferences owner;

    LogLevelChangeListener(ApplicationConfigPreferences owner) {
        this.owner = owner;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        preference.setSummary(owner.getString(StringIds.http_request_logging_summary, newValue));
        return true;
    }
}
