/*
 * Dialog button handler that dismisses the dialog on any click. The which argument is ignored, so
 * every button behaves the same.
 */
package at.ac.valvorix.diabcare.nfc2;

import android.content.DialogInterface;

class DismissListener implements DialogInterface.OnClickListener {

    final NFCAwareActivity.MCeslIntegrationLibReaderReceiver receiver;


    DismissListener(NFCAwareActivity.MCeslIntegrationLibReaderReceiver receiver) {
        this.receiver = receiver;
    }


    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
