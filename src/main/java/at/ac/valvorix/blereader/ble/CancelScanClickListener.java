/*
 * Cancel-button handler for InitProgressDlg that stores result code 101 in the dialog before
 * dismissing it.
 */
package at.ac.valvorix.blereader.ble;

import android.view.View;

class CancelScanClickListener implements View.OnClickListener {

	final InitProgressDlg dialog;

	CancelScanClickListener(InitProgressDlg initProgressDlg) {
		dialog = initProgressDlg;
	}

	@Override
	public void onClick(View v) {
		InitProgressDlg.LOG.debug("User cancelled scanning for device");
		dialog.resultCode = 101;
		dialog.dismiss();
	}

}
