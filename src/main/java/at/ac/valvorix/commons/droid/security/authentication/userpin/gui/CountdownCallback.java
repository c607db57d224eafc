package at.ac.valvorix.commons.droid.security.authentication.userpin.gui;

import android.os.Handler;
import android.os.Message;
import android.widget.Button;

import java.util.Locale;

/**
 * Callback implementing the timer
 */
class CountdownCallback implements Handler.Callback {
   /** Unblock the button */
   public static final int MSG_UNBLOCK = 2;
   /** Do a countdown of how long the button is inhibited */
   public static final int MSG_COUNTDOWN = 1;
   final PinProtectionDialog.ButtonBlocker blocker;
   final String key;

   CountdownCallback(PinProtectionDialog.ButtonBlocker blocker, String countdownKey) {
      super();
      this.blocker = blocker;
      this.key = countdownKey;
   }

   /**
    * Saves the countdown end so a running countdown can be restored
    */
   private void saveCountdownEnd(String key, long countdownEnd) {
      // A non-positive end removes the key, so a later ButtonBlocker finds no active block.
      if (countdownEnd <= 0) {
         this.blocker.prefs.edit().remove(key).apply();
      } else {
         this.blocker.prefs.edit().putLong(key, countdownEnd).apply();
      }
   }

   @Override public boolean handleMessage(Message msg) {
      boolean result = true;
      switch (msg.what) {
         case MSG_UNBLOCK:
            if (blocker.callback != null) {
               // Runs before the button check, so the message text resets even if the button is
               // gone.
               blocker.callback.onUnblock();
            }
            // ReEnable the button
            Button btn = this.blocker.buttonRef.get();
            if (btn != null) {
               PinProtectionDialog.logger.debug("Resetting BT to enabled: " + btn);
               btn.setEnabled(true);
               // Restores what blockButton saved before disabling.
               btn.setBackground(this.blocker.originalBackground);
               btn.setText(this.blocker.originalText);
            } else {
               PinProtectionDialog.logger.warn("No button to re-enable anymore");
            }
            break;

         case MSG_COUNTDOWN:
            // Get the new countdown
            int countdown = msg.arg1;
            PinProtectionDialog.logger.debug("Counting down: " + countdown);
            // Notify the callback if any
            if (blocker.callback != null) {
               blocker.callback.onBlock(countdown);
            }
            Button bt = this.blocker.buttonRef.get();
            if (bt != null) {
               // Update the text if needed
               bt.setEnabled(false);
               // Shows the seconds still left. Locale.US keeps the digits fixed.
               bt.setText(String.format(Locale.US, "%ds warten...", countdown));
               // Check if to finish the countdown
               if (--countdown <= 0) {
                  PinProtectionDialog.logger.debug("Sending enable again");
                  msg = this.blocker.handler.obtainMessage(MSG_UNBLOCK);
               } else {
                  msg = this.blocker.handler.obtainMessage(MSG_COUNTDOWN);
                  msg.arg1 = countdown;
               }
               // Send the enabler message
               msg.getTarget().sendMessageDelayed(msg, 1000);
               // Save countdown if still there
               this.saveCountdownEnd(this.key, System.currentTimeMillis() + (countdown * 1000L));
            } else {
               // No further message is sent, so the countdown stops here.
               PinProtectionDialog.logger.warn("No button for counting down - ignoring");
            }
            break;

         default:
            // Unknown messages return false so the Handler's own handleMessage runs.
            result = false;
            break;
      }
      return result;
   }
}
