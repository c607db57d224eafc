/*
 * Once a popup dialog is dismissed, sets the list fragment's popupDialog reference to null so the
 * fragment no longer points at the closed dialog.
 */
package at.ac.valvorix.diabcare.gui;

import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;

import at.ac.valvorix.diabcare.gui.ObservationLogFragmentActivity.ObservationListFragment;

class ClearFragmentOnDismissListener implements OnDismissListener {	
	final ObservationListFragment fragment;
	
	ClearFragmentOnDismissListener(ObservationListFragment fragmenet) {
		this.fragment = fragmenet;
	}
	
	/**
	 * Clear related properties
	 */
	@Override
	public void onDismiss(DialogInterface dialog) {
		fragment.popupDialog = null;
	}
};
