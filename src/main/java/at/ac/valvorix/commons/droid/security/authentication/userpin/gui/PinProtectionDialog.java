/*
 * Shows a non-cancelable PIN prompt whose OK button hashes the entered text and compares it with
 * the PIN stored for the current account. The result is written into an optional Message taken
 * from the arguments (what 1 on success, -1 otherwise, obj the entered UserPin), and that Message
 * is sent to its target only when the dialog is dismissed. Failed attempts are counted in default
 * shared preferences under "init_log", and every fifth failure makes ButtonBlocker disable OK for
 * 30 seconds. CountdownCallback ticks that block on the main looper, updates the message through
 * PinBlockCallback and saves the countdown end so that a later onResume can restore it.
 */
package at.ac.valvorix.commons.droid.security.authentication.userpin.gui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;

import at.ac.valvorix.commons.droid.analytics.PiwikAnalytics;
import at.ac.valvorix.commons.droid.application.account.AccountUtils;
import at.ac.valvorix.commons.droid.gui.ChainableDialogFragment;
import at.ac.valvorix.commons.droid.security.authentication.userpin.UserPin;
import at.ac.valvorix.commons.droid.util.gui.ImeDoneClickListener;

import app.resources.AttrRes;
import app.resources.DrawableRes;
import app.resources.IdRes;
import app.resources.LayoutRes;
import app.resources.StringIds;
import app.bradatec.config.AppContext;
import app.haptics.Haptics;

import java.lang.ref.WeakReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * GUI dialog to protect accessing a part of the application with a user PIN.
 */
public class PinProtectionDialog extends ChainableDialogFragment {

   /**
    * Package-visible so CountdownCallback and the nested classes log through the same logger.
    */
   static final Logger logger = LoggerFactory.getLogger(PinProtectionDialog.class);
   /**
    * Besides naming the dialog for pauseDialog and resumeDialog, this is the preference key under
    * which ButtonBlocker saves the countdown end.
    */
   public static final String tag = PinProtectionDialog.class.getSimpleName();
   /**
    * Input field for the PIN
    */
   private EditText pinField;
   /**
    * The response sent when the dialog gets dismissed
    */
   private Message authResponse;
   /**
    * Blocker of the positive button, kept so a running countdown is not restarted on resume
    */
   private ButtonBlocker btBlocker;

   @Override public void onActivityCreated(Bundle savedInstanceState) {
      super.onActivityCreated(savedInstanceState);
      logger.debug("Showing OS KB");
      // Requests a visible soft keyboard once the window exists, so the PIN can be typed straight
      // away.
      getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
   }

   @Override
   public Dialog onCreateDialog(Bundle savedInstanceState) {
      // Input widget(s)
      LayoutInflater inflater = LayoutInflater.from(getActivity());
      View view = inflater.inflate(LayoutRes.pin_protect_dlg, null);
      this.pinField = (EditText) view.findViewById(IdRes.pin);
      // Build dialog
      AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
      // @formatter:off
      builder.setTitle(StringIds.alert_validate_user_pin_title)
             .setMessage(StringIds.alert_validate_user_pin_msg)
             .setIcon(DrawableRes.lock_52x52)
             .setView(view)
             .setNegativeButton(StringIds.alert_validate_user_pin_cancel, null) // end dialog
             .setPositiveButton(android.R.string.ok, null) // Override the onClick listener, otherwise the dialog gets cancelled
             .create();
      // @formatter:on
      // Not cancelable by outside clicks
      this.setCancelable(false);
      // Extract the auth response
      if (getArguments() != null) {
         // Without this argument no result is ever reported: setAuthResult and onDismiss both do
         // nothing while authResponse is null.
         this.authResponse = getArguments().getParcelable("PinProtectDialog.auth_response");
      }
      // Init the result
      this.setAuthResult(false, null);

      return builder.create();
   }

   @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      return super.onCreateView(inflater, container, savedInstanceState);
   }

   @Override public void onDismiss(DialogInterface dialog) {
      super.onDismiss(dialog);
      logger.debug("Dialog dismissed");
      // This is the only place the result leaves the dialog; it is sent once per dismissal, and
      // only if the Message has a Handler, which sendToTarget needs.
      if (this.authResponse != null && this.authResponse.getTarget() != null) {
         authResponse.sendToTarget();
      }
   }

   @SuppressLint("MissingSuperCall")
   @Override public void onPause() {
      // Pause handling is delegated to the base class under this dialog's tag.
      super.pauseDialog(tag);
   }

   @SuppressLint("MissingSuperCall")
   @Override public void onResume() {
      super.resumeDialog(tag);
      logger.debug(".onResume: " + getDialog());

      // getButton returns the button only after the dialog has been shown, which DialogFragment
      // does in onStart, so the button is wired here rather than in onCreateDialog.
      Button btn = ((AlertDialog) getDialog()).getButton(AlertDialog.BUTTON_POSITIVE);
      // Check whether to block the button
      if (this.btBlocker == null || this.btBlocker.buttonRef.get() != btn) {
         this.btBlocker = ButtonBlocker.create(btn, tag, new PinBlockCallback(this));
      }
      // Apply the input field & button click listener
      btn.setOnClickListener(new PinClickListener(this, this.btBlocker));
      pinField.setOnEditorActionListener(new ImeDoneClickListener(((AlertDialog) getDialog()).getButton(AlertDialog.BUTTON_POSITIVE)));
      getDialog().setCancelable(false);
   }

   /**
    * Changes the caller's Message in place; since only onDismiss sends it, the last call before
    * dismissal decides what arrives: 1 with the matching pin, or -1 with the last wrong pin or
    * null.
    */
   private void setAuthResult(boolean isValid, UserPin pin) {
      if (this.authResponse != null) {
         authResponse.what = isValid ? 1 : -1;
         authResponse.obj = pin;
      }
   }

   /**
    * Callback to send back from the button
    */
   class PinBlockCallback {
      /**
       * Held weakly, so the countdown messages queued on the handler do not keep the fragment
       * reachable; once it is collected, both callbacks do nothing.
       */
      private final WeakReference<PinProtectionDialog> dialogRef;

      public PinBlockCallback(PinProtectionDialog activity) {
         super();
         this.dialogRef = new WeakReference<PinProtectionDialog>(activity);
      }

      /**
       * Callback when button was blocked (or CD for such happened)
       */
      public void onBlock(int countdownSeconds) {
         // Called on every countdown tick, so the blocked message is set again each second.
         logger.debug("onBlock: " + countdownSeconds);
         @SuppressWarnings("resource")
         final DialogFragment dialog = this.dialogRef.get();
         if (dialog != null) {
            // getDialog and getString need an attached fragment; after removal the ticks only log.
            if (dialog.isAdded()) {
               SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AppContext.getContext());
               // The stored failure count is formatted into the blocked message; after ten
               // failures, for example, the text is built with 10.
               int failCount = prefs.getInt("init_log", 0);
               // Set the message text
               ((AlertDialog) dialog.getDialog())
                      .setMessage(dialog.getString(StringIds.alert_validate_user_pin_msg_blocked, failCount));
            } else {
               logger.debug("Activity containing the protection dlg has been dismissed");
            }
         }
      }

      public void onUnblock() {
         logger.debug(".onUnblock");
         @SuppressWarnings("resource")
         final DialogFragment dialog = this.dialogRef.get();
         // Restores the normal prompt text when CountdownCallback handles MSG_UNBLOCK.
         if (dialog != null && dialog.isAdded()) {
            // Reset the message text
            ((AlertDialog) dialog.getDialog())
                   .setMessage(dialog.getActivity().getString(StringIds.alert_validate_user_pin_msg));
         }
      }
   }

   /**
    * Utility class to block the input button for a while (after too many false tries)
    */
   static final class ButtonBlocker {
      /**
       * Weak, so once the button is gone a tick only logs and schedules no further message, which
       * ends the countdown.
       */
      final WeakReference<Button> buttonRef;
      final SharedPreferences prefs;
      final PinBlockCallback callback;
      /**
       * Runs on the main looper of the button's context, so CountdownCallback changes the button
       * and dialog on the UI thread.
       */
      final Handler handler;
      /**
       * Captured by blockButton and put back by CountdownCallback on MSG_UNBLOCK, together with
       * the background below.
       */
      CharSequence originalText;
      Drawable originalBackground;

      private ButtonBlocker(Button bt, String countdownProp, PinBlockCallback callback) {
         super();
         this.buttonRef = new WeakReference<Button>(bt);
         // Store last countdown
         this.prefs = PreferenceManager.getDefaultSharedPreferences(AppContext.getContext());
         this.callback = callback;
         // Init the countdown handler
         this.handler = new Handler(bt.getContext().getMainLooper(), new CountdownCallback(this, countdownProp));
         // Check any active countdown
         long countdownEnd = System.currentTimeMillis();
         // The remaining whole seconds of a saved block: an end 45 000 ms ahead gives 45; a
         // missing key defaults to now and gives 0; 999 ms left truncates to 0, so no block.
         int countdown = (int) ((this.prefs.getLong(countdownProp, countdownEnd) - countdownEnd) / 1000);
         if (countdown > 0) {
            // Starting from saved countdown
            logger.debug("Restarting countdown: " + countdown);
            // Because of this call, create can start a countdown at once when a saved block is
            // still running.
            this.blockButton(countdown);
         }
      }

      public static ButtonBlocker create(Button bt, String _countdownProp, PinBlockCallback cb) {
         // A null or empty key falls back to the button's hash code, which ties any saved
         // countdown to that one button object.
         String countdownProp = TextUtils.isEmpty(_countdownProp) == false ? _countdownProp : Integer.toString(bt.hashCode());
         return new ButtonBlocker(bt, countdownProp, cb);
      }

      /**
       * Blocks the button for the given number of seconds
       */
      public void blockButton(int numSeconds) {
         logger.debug("Starting to block bt: " + this.buttonRef.get() + " for " + numSeconds);
         // Get the button
         Button bt = this.buttonRef.get();
         if (bt != null) {
            // Save previous bt state
            this.originalText = bt.getText();
            this.originalBackground = bt.getBackground();
            // The button stays disabled until MSG_UNBLOCK; each countdown tick also disables it
            // again and shows the remaining seconds.
            bt.setEnabled(false);
            bt.setBackgroundColor(Color.LTGRAY);
            // Start the countdown
            Message msg = this.handler.obtainMessage(CountdownCallback.MSG_COUNTDOWN);
            msg.arg1 = numSeconds;
            // The first tick is handled immediately. With 30 it shows 30, then 29 one second later
            // and so on; after the tick for 1 it sends MSG_UNBLOCK one second later, so the block
            // lasts about 30 seconds. Each tick also saves now plus the remaining seconds as the
            // end.
            msg.sendToTarget();
         } else {
            logger.warn("No button to block found - ignoring");
         }
      }
   }

   /**
    * Listener that listens on the okay button of the dialog
    */
   private static final class PinClickListener implements View.OnClickListener {
      private final PinProtectionDialog dialog;
      private final Animation shakeAnimation;
      /**
       * Used only for the vibration pulses on a wrong PIN.
       */
      private final Haptics lockHelper;
      private final ButtonBlocker blocker;

      public PinClickListener(PinProtectionDialog fragment, ButtonBlocker blocker) {
         super();
         this.dialog = fragment;
         // Both helpers need the activity, which is attached by the time onResume builds this
         // listener.
         this.lockHelper = Haptics.getInstance(this.dialog.getActivity());
         this.shakeAnimation = AnimationUtils.loadAnimation(this.dialog.getActivity(), AttrRes.shake);
         this.blocker = blocker;
      }

      /**
       * @return true if the the button blocker shall kick in
       */
      private boolean incrementFailCount() {
         logger.debug("Inc pin fail count");
         SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AppContext.getContext());
         // The count survives restarts of the dialog and the app because it lives in shared
         // preferences.
         int pinTries = prefs.getInt("init_log", 0) + 1;
         logger.debug("Current fail count: " + pinTries);
         prefs.edit().putInt("init_log", pinTries).apply();
         // True at 5, 10, 15 and so on. The count only goes back to zero after a correct PIN, so
         // every fifth failure blocks for the same time.
         return ((pinTries % 5) == 0);
      }

      private void resetFailCount() {
         logger.debug("Resetting pin fail count");
         SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AppContext.getContext());
         // Removing the key makes later reads fall back to 0.
         prefs.edit().remove("init_log").apply();
      }

      @Override public void onClick(View v) {
         logger.debug("onClick -> Eval PIN match");
         // Validate entered PIN
         UserPin pin = new UserPin(UserPin.hash(this.dialog.pinField.getText().toString()));
         boolean isAuthenticated = pin.equals(UserPin.get(this.dialog.getActivity(), AccountUtils.getAccount(this.dialog.getActivity())));
         logger.debug("User PIN isValid: " + isAuthenticated);
         if (isAuthenticated) {
            // Records an analytics event for a successful check.
            PiwikAnalytics.trackEvent("AppPin", "PinOk");
            // Dismiss ourselves
            dialog.pinField.setError(null);
            // Send successful result back
            dialog.setAuthResult(true, pin);
            // setAuthResult must come before dismiss, because dismiss leads to onDismiss, which
            // sends the Message.
            dialog.dismiss();
            this.resetFailCount();
         } else {
            // Track
            PiwikAnalytics.trackEvent("AppPin", "PinFail");
            // Vibrate / shake
            this.lockHelper.vibratePulses(200L, 100L, 2);
            // Send result back
            dialog.setAuthResult(false, pin);
            // Show an error message
            dialog.pinField.setError(dialog.getString(StringIds.pin_protect_fail));
            // The error text, shake and vibration only give feedback; the dialog stays open for
            // another try.
            dialog.pinField.startAnimation(this.shakeAnimation);
            if (this.incrementFailCount()) {
               logger.info("Too many invalid PIN tries - blocking button for [s]: 30");
               // Fixed length of 30 seconds, which blockButton turns into 30 one-second ticks.
               this.blocker.blockButton(30);
            }
         }
      }
   }
}
