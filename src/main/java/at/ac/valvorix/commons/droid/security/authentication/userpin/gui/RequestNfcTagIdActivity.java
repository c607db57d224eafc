package at.ac.valvorix.commons.droid.security.authentication.userpin.gui;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.PendingIntent;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.os.Bundle;

import at.ac.valvorix.commons.droid.application.account.AccountUtils;
import at.ac.valvorix.commons.droid.security.authentication.NfcTag;

import app.nfc.NfcHelper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Activity to perform the dispatching of an NFC tag to be used as identification
 * for locking the internal store.
 * Note: The dispatch intent uses single-top so the activity is not recreated.
 */
public class RequestNfcTagIdActivity extends Activity {
   private static final Logger logger = LoggerFactory.getLogger(RequestNfcTagIdActivity.class);
   /**
    * Intent used for NFC dispatching
    */
   private PendingIntent pendingIntent;
   /**
    * Utility state flag preventing a showing ourselves as dialog after stopping
    * (e.g. after successful dispatch).
    */
   private boolean tagReceived = false;

   @Override
   @SuppressWarnings("deprecation")
   protected void onCreate(Bundle savedInstanceState) {
      logger.debug(".onCreate");
      super.onCreate(savedInstanceState);
      // Tell the OS what to do after we've retrieved an NFC tag
      this.pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this,
         RequestNfcTagIdActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_MUTABLE);
   }

   @Override
   protected void onNewIntent(Intent newIntent) {
      super.onNewIntent(newIntent);
      logger.debug("onNewIntent: " + newIntent);
      // Extract tag id
      byte[] tagId = newIntent.getByteArrayExtra(NfcAdapter.EXTRA_ID);
      // Check if we've indeed got an NFC tag
      if (tagId != null) {
         // Create the tag and persist it on the account
         NfcTag tag = new NfcTag(tagId);
         logger.debug("We've got an NFC id card");
         tag.persist(this, AccountUtils.getAccount(this));
         logger.debug("NFC ID Card persisted");

         // Return the newly defined tag to our parent
         Intent returnIntent = new Intent();
         returnIntent.putExtra("at.ac.valvorix.commons.droid.security.authentication.userpin.gui.RequestNfcTagIdActivity.EXTRA_NFC_TAG", tag);
         // Return the tag to our caller & finish
         this.setResult(10, returnIntent);
         // onResume follows onNewIntent. Without this flag dispatch and the dialog would start
         // again before finish takes effect.
         this.tagReceived = true;
         this.finish();
      } else {
         logger.warn("Didn't get a valid NFC Tag to use as an ID");
      }
   }

   @Override
   protected void onPause() {
      logger.debug(".onPause");
      super.onPause();
      // Foreground dispatch only applies while resumed, so it is undone here and re-enabled in
      // onResume.
      NfcHelper.disableDispatch(this);
   }

   @Override
   protected void onResume() {
      logger.debug(".onResume");
      super.onResume();
      if (!this.tagReceived) {
         // Enable dispatching & show the dialog telling the user to swipe the card
         NfcHelper.enableDispatch(this, pendingIntent);
         // A new dialog is shown on every resume until a tag arrives.
         DialogFragment dialog = new RequestNfcTagIdDialog();
         dialog.show(this.getFragmentManager(), RequestNfcTagIdDialog.tag);
      }
   }
}
