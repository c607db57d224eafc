/*
 * Applies the observation log filter when the filter dialog's OK button is pressed. It gives a
 * short vibration and stores the states of the type and source check boxes as preferences. It then
 * restarts loader 0 of the list fragment so the list reloads, and closes the dialog window.
 */
package at.ac.valvorix.diabcare.gui;

import static at.ac.valvorix.diabcare.gui.ObservationLogFragmentActivity.logger;

import android.app.Dialog;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.CheckBox;

import at.ac.valvorix.diabcare.gui.ObservationLogFragmentActivity.ObservationListFragment;
import app.haptics.Haptics;

class ApplyFilterClickListener implements OnClickListener {

	final ObservationLogFragmentActivity.FilterDlg filterDialog;
	final CheckBox[] typeCheckBoxes;
	final CheckBox[] sourceCheckBoxes;
	final Dialog dialogWindow;
	
	
	ApplyFilterClickListener(ObservationLogFragmentActivity.FilterDlg filterDialog, CheckBox[] typeCheckBoxes, CheckBox[] sourceCheckBoxes, Dialog dialog) {
		this.filterDialog = filterDialog;
		this.typeCheckBoxes = typeCheckBoxes;
		this.sourceCheckBoxes = sourceCheckBoxes;
		this.dialogWindow = dialog;
	}
	
	/**
	 * Listener for "ok" button
	 */
	@Override
	public void onClick(View v) {
		logger.debug("Adjusting filter and saving in prefs");
		
		Haptics.getInstance(filterDialog.getActivity()).vibrateShort();
		
		ObservationLogFragmentActivity.FilterOption.saveFilterPrefs(typeCheckBoxes);
		ObservationLogFragmentActivity.ValidityFilterOption.saveValidityPref(sourceCheckBoxes);
		
		// The list fragment in android.R.id.content acts as the loader callbacks. Both preferences
		// are already stored by the time the restart begins.
		ObservationListFragment fg = (ObservationListFragment) filterDialog.getFragmentManager().findFragmentById(android.R.id.content);
		filterDialog.getActivity().getLoaderManager().restartLoader(0, null, fg);
		
		dialogWindow.dismiss();
	}
	
}
