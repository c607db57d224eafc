/*
 * Click handler for the negative button of RequestNfcTagIdDialog: any click, whatever the button
 * index, finishes the activity hosting that dialog, which abandons the NFC ID request.
 */
package at.ac.valvorix.commons.droid.security.authentication.userpin.gui;

import android.content.DialogInterface;

/**
 * Cancels the RequestNfcTagIdDialog by finishing its activity
 */
class CancelClickListener implements DialogInterface.OnClickListener {
   /**
    * The activity is looked up from this dialog at click time, not when the listener is built.
    */
   final RequestNfcTagIdDialog dialog;

   CancelClickListener(RequestNfcTagIdDialog dialog) {
      this.dialog = dialog;
   }

   @Override
   public void onClick(DialogInterface dialogInterface, int which) {
      RequestNfcTagIdDialog.logger.debug("Cancelling the definition of defining a new NFC ID - quitting app");
      // Finish the activity
      this.dialog.getActivity().finish();
   }
}
