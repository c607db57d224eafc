/*
 * Handles the scanner dialog's optional button. Only when the dialog's device type is ICON does it
 * set result code 204 and dismiss the dialog; for every other type the click leaves the dialog
 * open.
 */
package at.ac.valvorix.blereader.ble;

import android.view.View;

class OptionalButtonClickListener implements View.OnClickListener {

    final BleScannerDlg dialog;

    OptionalButtonClickListener(BleScannerDlg dlg){
        this.dialog = dlg;
    }

    @Override
    public void onClick(View v) {
        BleScannerDlg.LOG.debug("User clicked on optional button 1 in custom view");

        switch( dialog.deviceType ){
            case ICON:
                BleScannerDlg.LOG.debug(" -> we do have an BT iCON Box -> redirect to BT handling");
                dialog.resultCode = 204;
                dialog.dismiss();
                break;
            default:
                break;
        }
    }
}
