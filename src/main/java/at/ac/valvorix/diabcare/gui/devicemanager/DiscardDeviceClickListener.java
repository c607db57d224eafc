/*
 * Handles a button click in the discard dialog. It calls the dialog's releaseDevice and then
 * records a ManageDevices analytics event that is tagged with the dialog's measurement type.
 */
package at.ac.valvorix.diabcare.gui.devicemanager;

import android.content.DialogInterface;

import at.ac.valvorix.commons.droid.analytics.PiwikAnalytics;

/**
 *
 * Releases the managed device once discarding has been confirmed.
 *
 */
class DiscardDeviceClickListener implements DialogInterface.OnClickListener {
	
	final DiscardDeviceDlg dialog;
	
	DiscardDeviceClickListener(DiscardDeviceDlg dialog) {
		this.dialog = dialog;
	}

	@Override
	public void onClick(DialogInterface dialogInterface, int which) {
		dialog.releaseDevice();
		PiwikAnalytics.trackEvent("ManageDevices", "ManageDeviceRemove_" + dialog.msmtType);
	}
		
 }
