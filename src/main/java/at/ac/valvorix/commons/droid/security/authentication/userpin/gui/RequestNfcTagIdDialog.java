/*
 * Shows a non-cancelable prompt asking the user to present an NFC ID card. Its only button is the
 * negative one, which goes through CancelClickListener and finishes the hosting activity. No tag
 * is read here: the activity that shows this dialog in onResume receives the tag through NFC
 * dispatch.
 */
package at.ac.valvorix.commons.droid.security.authentication.userpin.gui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import at.ac.valvorix.commons.droid.gui.ChainableDialogFragment;

import app.resources.DrawableRes;
import app.resources.StringIds;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * GUI dialog to trigger to show to a user to 'swipe' his NFC ID card
 */
public class RequestNfcTagIdDialog extends ChainableDialogFragment {

   static final Logger logger = LoggerFactory.getLogger(RequestNfcTagIdDialog.class);
   /**
    * Used as the fragment-manager tag when the activity shows the dialog, and as the name passed
    * to pauseDialog and resumeDialog.
    */
   public static String tag = RequestNfcTagIdDialog.class.getSimpleName();

   @Override public void onActivityCreated(Bundle savedInstanceState) {
      super.onActivityCreated(savedInstanceState);
   }

   @Override
   public Dialog onCreateDialog(Bundle savedInstanceState) {
      // Build dialog
      AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
      // @formatter:off
      builder.setIcon(DrawableRes.lock_52x52)
             .setTitle(StringIds.set_nfc_tad_id_title)
             .setCancelable(false)
             .setNegativeButton(StringIds.alert_validate_nfc_id_cancel, new CancelClickListener(this));
      builder.setMessage(StringIds.request_nfc_tag_id_msg);
      // @formatter:on
      // Not cancelable by outside clicks
      this.setCancelable(false);
      return builder.create();
   }

   @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      return super.onCreateView(inflater, container, savedInstanceState);
   }

   @Override public void onDismiss(DialogInterface dialog) {
      super.onDismiss(dialog);
      logger.debug("Dialog dismissed");
   }

   /**
    * Pause handling is delegated to the base class under this dialog's tag.
    */
   @SuppressLint("MissingSuperCall")
   @Override public void onPause() {
      super.pauseDialog(tag);
   }

   @SuppressLint("MissingSuperCall")
   @Override public void onResume() {
      super.resumeDialog(tag);
      logger.debug(".onResume: " + getDialog());
      // Applied to the shown Dialog on every resume, besides the builder and fragment settings, so
      // the back key cannot dismiss the prompt.
      getDialog().setCancelable(false);
   }
}
