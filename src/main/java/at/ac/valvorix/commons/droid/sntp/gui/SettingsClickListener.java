/*
 * Handles the warning dialog's button: it closes the dialog, opens the system date and time
 * settings from the fragment's activity, and records an analytics event in the "SNTP" category.
 */
package at.ac.valvorix.commons.droid.sntp.gui;

import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

import at.ac.valvorix.commons.droid.analytics.PiwikAnalytics;

class SettingsClickListener implements DialogInterface.OnClickListener {

	final SntpOffsetWarning warning;

	SettingsClickListener(final SntpOffsetWarning caller) {
		this.warning = caller;
	}

	@Override
	public void onClick(final DialogInterface dialog, final int which) {
		dialog.dismiss();
		// The settings activity is started for a result, which comes back to the activity under
		// request code 42.
		this.warning.getActivity().startActivityForResult(
				new Intent(Settings.ACTION_DATE_SETTINGS),
				42);
		PiwikAnalytics.trackEvent("SNTP", "SntpDateSettings");
	}
}
