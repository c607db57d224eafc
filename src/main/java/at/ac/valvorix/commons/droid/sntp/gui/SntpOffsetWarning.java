/*
 * Dialog fragment that warns about a clock offset; its OK button sends the user to the date
 * settings through SettingsClickListener. onCreateDialog builds the alert from the app's icon and
 * string resources. The pause and resume hooks call ChainableDialogFragment's pauseDialog and
 * resumeDialog with the fragment's tag, rather than super.onPause and super.onResume. That is why
 * lint's missing-super-call check is suppressed on them.
 */
package at.ac.valvorix.commons.droid.sntp.gui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import at.ac.valvorix.commons.droid.gui.ChainableDialogFragment;

import app.resources.DrawableRes;
import app.resources.StringIds;

public class SntpOffsetWarning extends ChainableDialogFragment {

	@Override
	public Dialog onCreateDialog(final Bundle savedInstanceState) {
	    final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

	    // Set the dialog icon, message, button and title
	    builder.setIcon(DrawableRes.error_74x74)
	           .setMessage(StringIds.sntp_warning_msg)
	           .setPositiveButton(android.R.string.ok, new SettingsClickListener(this))
	           .setTitle(StringIds.sntp_warning_title);
	    // Create the AlertDialog object and return it
	    return builder.create();
	}
	
	@Override
	@SuppressLint("MissingSuperCall")
	public void onPause() {
		super.pauseDialog("SntpOffsetWarning");
	}
	
	@Override
	@SuppressLint("MissingSuperCall")
	public void onResume() {
		super.resumeDialog("SntpOffsetWarning");
	}
}
