package at.ac.valvorix.diabcare.gui.devicemanager;

import android.content.DialogInterface;

import at.ac.valvorix.commons.droid.analytics.PiwikAnalytics;

/**
 * Listener for cancel button of {@code DiscardDeviceDlg} - no action required apart from hiding the dialog.
 */
class RemoveCancelListener implements DialogInterface.OnClickListener {

    final DiscardDeviceDlg dialog;

    RemoveCancelListener(DiscardDeviceDlg dlg) {
        this.dialog = dlg;
    }

    /** {@inheritDoc} */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Dismisses first; the tracked event carries the measurement type of the dialog being
        // cancelled.
        this.dialog.dismiss();
        PiwikAnalytics.trackEvent("ManageDevices", "ManageDeviceRemoveCancelled_" + this.dialog.msmtType);
    }
}
