/*
 * Asks the user to confirm storing an NFC tag, passed as a Parcelable argument, as the identifier
 * for the current account. OK persists the tag through SaveTagListener and then dismisses. The
 * negative button has no listener, so AlertDialog's default handling dismisses without saving. The
 * positive listener is attached in onResume because the dialog's buttons exist only after it has
 * been shown.
 */
package at.ac.valvorix.commons.droid.security.authentication.userpin.gui;

import android.accounts.Account;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import at.ac.valvorix.commons.droid.application.account.AccountUtils;
import at.ac.valvorix.commons.droid.gui.ChainableDialogFragment;
import at.ac.valvorix.commons.droid.security.authentication.NfcTag;

import app.resources.DrawableRes;
import app.resources.StringIds;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Dialog shown to save an extracted NFC-Tag-id as user identifier
 */
public class SetNfcTagIdDialog extends ChainableDialogFragment {

   private static final Logger logger = LoggerFactory.getLogger(SetNfcTagIdDialog.class);
   private NfcTag tag;

   @Override
   public Dialog onCreateDialog(Bundle savedInstanceState) {
      // Build dialog
      AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
      // @formatter:off
      builder.setTitle(StringIds.set_nfc_tad_id_title)
             .setMessage(StringIds.set_nfc_tad_id_msg)
             .setIcon(DrawableRes.lock_52x52)
             .setNegativeButton(android.R.string.no, null)
             .setPositiveButton(android.R.string.ok, null) // Override the onClick listener, otherwise the dialog gets cancelled
             .create();
      // @formatter:on
      // Not cancelable by outside clicks
      this.setCancelable(false);
      // Arguments must be set before the dialog is shown, since getArguments is used here without
      // a check. The click handler reads the tag from the arguments again, so this field is not
      // what gets persisted.
      this.tag = getArguments().getParcelable("at.ac.valvorix.commons.droid.security.authentication.userpin.gui.SetNfcTagIdDialog.ARG_NFC_TAG");

      return builder.create();
   }

   @SuppressLint("MissingSuperCall")
   @Override public void onPause() {
      // Pause handling is delegated to the base class under a fixed name that matches the one used
      // in onResume.
      super.pauseDialog("SetNfcTagIdDialog");
   }

   @SuppressLint("MissingSuperCall")
   @Override public void onResume() {
      super.resumeDialog("SetNfcTagIdDialog");
      logger.debug(".onResume: " + getDialog());

      // Listen to 'OK'
      Button btn = ((AlertDialog) getDialog()).getButton(AlertDialog.BUTTON_POSITIVE);
      // With its own listener the positive button does not dismiss by default, so SaveTagListener
      // has to call dismiss itself.
      btn.setOnClickListener(new SaveTagListener(this));
      getDialog().setCancelable(false);
   }

   /**
    * Listener that listens on the okay button of the dialog to store the tag id as user identifier
    */
   private static class SaveTagListener implements View.OnClickListener {
      private final SetNfcTagIdDialog dialog;

      public SaveTagListener(SetNfcTagIdDialog fragment) {
         super();
         this.dialog = fragment;
      }

      @Override public void onClick(View v) {
         logger.debug("onClick -> persist Nfc tag");
         // Persist Tag as user id
         Account acc = AccountUtils.getAccount(dialog.getActivity());
         // Read at click time from the same argument key that onCreateDialog uses.
         NfcTag tag = dialog.getArguments().getParcelable("at.ac.valvorix.commons.droid.security.authentication.userpin.gui.SetNfcTagIdDialog.ARG_NFC_TAG");
         if (tag != null) {
            tag.persist(this.dialog.getActivity(), acc);
         } else {
            // A missing tag is only logged and nothing is stored.
            logger.error("Showing store NFC id user dlg, but didn't get a tag to persist!");
         }
         // The dialog closes whether or not a tag was persisted.
         dialog.dismiss();
      }
   }
}
