/*
 * Non-cancelable dialog fragment in which the user types a PIN twice. On a valid match the PIN is
 * hashed and persisted for the app account, and the dialog closes. onCreateDialog inflates the
 * form and builds the AlertDialog with its positive button left without a listener. onResume then
 * attaches PinSubmitListener straight to that button, so a failed check leaves the dialog open
 * instead of closing it. The IME "done" action on the repeat field is routed to the same button.
 * When LocalAuthenticator.nfcSupported is set, a neutral button offers NFC tag ID capture.
 */
package at.ac.valvorix.commons.security.authentication.userpin.gui;

import android.accounts.Account;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;

import app.auth.ui.LocalAuthenticator;
import app.haptics.Haptics;

import at.ac.valvorix.commons.droid.analytics.PiwikAnalytics;
import at.ac.valvorix.commons.droid.application.account.AccountUtils;
import at.ac.valvorix.commons.droid.gui.ChainableDialogFragment;
import at.ac.valvorix.commons.droid.security.authentication.userpin.UserPin;
import at.ac.valvorix.commons.droid.util.gui.ImeDoneClickListener;
import at.ac.valvorix.herzmobil2.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Dialog showing a form to create and repeat a PIN.
 *
 */
public class SetPinDialog extends ChainableDialogFragment {

	/**
	 * Package-private so NfcIdOptionListener logs through the same logger.
	 */
	static final Logger log = LoggerFactory.getLogger(SetPinDialog.class);

	/**
	 * Set in onCreateDialog and read by PinSubmitListener, so they stay null until the dialog has
	 * been created.
	 */
	private EditText pinField;
	private EditText pinRepeatField;


	public SetPinDialog() {
	}


	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		log.debug("Showing OS KB");

		// Requests that the soft keyboard be shown as soon as the dialog window gets focus, so the
		// user can type the PIN straight away.
		getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
	}


	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		final LayoutInflater inflater = LayoutInflater.from(getActivity());
		final View view = inflater.inflate(R.layout.set_pin, null);

		this.pinField = (EditText) view.findViewById(R.id.pin);
		this.pinRepeatField = (EditText) view.findViewById(R.id.pin_repeat);

		final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setIcon(R.drawable.lock_52x52)
				.setTitle(R.string.set_pin_title)
				.setCancelable(false)
				.setView(view)
				//The button's listener is set in onResume, so that a mismatching
				//PIN does not dismiss the dialog
				.setPositiveButton(android.R.string.ok, null);

		//Option for the user to define an NFC tag ID for the login
		if (LocalAuthenticator.nfcSupported) {
			log.debug("NFC Login option is enabled showing option to user");
			// This button uses the standard AlertDialog listener, so clicking it also closes the
			// PIN dialog after the NFC activity is launched.
			builder.setNeutralButton(R.string.set_pin_nfc_id_option, new NfcIdOptionListener(this));
		}

		setCancelable(false);
		return builder.create();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return super.onCreateView(inflater, container, savedInstanceState);
	}


	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		log.debug("Dialog dismissed");
	}


	@Override
	@SuppressLint("MissingSuperCall")
	public void onPause() {
		// Delegates to the parent's pauseDialog with this dialog's name instead of calling
		// super.onPause directly, hence the lint suppression.
		super.pauseDialog("SetPinDialog");
	}


	@Override
	@SuppressLint("MissingSuperCall")
	public void onResume() {
		super.resumeDialog("SetPinDialog");
		// Runs on every resume, so a fresh PinSubmitListener and IME listener replace the old ones
		// each time; getDialog() must already hold the AlertDialog built in onCreateDialog.
		log.debug(".onResume: " + getDialog());

		//We set the listeners here because the AlertDialog has been created upon this call
		//and we can now safely access the buttons
		((AlertDialog) getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new PinSubmitListener(this));

		/*
		 * Listener to run the PIN check on the IME keyboard's 'done' action as well.
		 */
		this.pinRepeatField.setOnEditorActionListener(new ImeDoneClickListener(((AlertDialog) getDialog()).getButton(DialogInterface.BUTTON_POSITIVE)));

		//Disable cancelling again
		getDialog().setCancelable(false);
	}


	/**
	 * Static nested listener that reads the dialog's private fields through the reference it is
	 * given; it is built in onResume, when the activity is attached.
	 */
	private static final class PinSubmitListener implements View.OnClickListener {

		private final SetPinDialog dialog;
		private final Haptics vibrator;
		private final Animation shakeAnimation;


		public PinSubmitListener(SetPinDialog dialog) {
			this.dialog = dialog;
			// Haptics and the shake animation are fetched once per listener and reused on every
			// failed attempt.
			this.vibrator = Haptics.getInstance(dialog.getActivity());
			this.shakeAnimation = AnimationUtils.loadAnimation(dialog.getActivity(), R.anim.shake);
		}


		/**
		 * Only the hash of the trimmed PIN is handed to UserPin, which persists it for the account
		 * returned by AccountUtils.
		 */
		private void savePin() {
			final Account account = AccountUtils.getAccount(dialog.getActivity());
			new UserPin(UserPin.hash(dialog.pinField.getText().toString().trim()))
					.persist(dialog.getActivity(), account);
		}


		@Override
		public void onClick(View v) {
			log.debug("onClick -> Eval PIN match");
			// The check uses the trimmed text: " 12 3 " trims to "12 3", length 4, and passes,
			// while "123" has length 3 and fails.
			final boolean lengthMatches = (dialog.pinField.getText().toString().trim().length() >= 4 ? true : false);
			// Fails on a PIN that is too short or on a repeat that differs after trimming;
			// surrounding spaces never cause a mismatch.
			if (!lengthMatches || !dialog.pinField.getText().toString().trim().equals(dialog.pinRepeatField.getText().toString().trim())) {
				log.error("PIN repeat does not match");
				dialog.pinField.setError(dialog.getString(R.string.set_pin_repeat_mismatch));
				// The first field always shows the mismatch text, and the repeat field shows the
				// reason. For example, "123"/"123" gives the criteria message, and "1234"/"1235"
				// gives the mismatch message.
				if (lengthMatches) {
					dialog.pinRepeatField.setError(dialog.getString(R.string.set_pin_repeat_mismatch));
				}
				else {
					dialog.pinRepeatField.setError(dialog.getString(R.string.set_pin_criteria_mismatch));
				}

				PiwikAnalytics.trackEvent("AppPin", "PinFail");

				vibrator.vibratePulses(200L, 100L, 2);
				dialog.pinField.startAnimation(shakeAnimation);
				dialog.pinRepeatField.startAnimation(shakeAnimation);
			}
			else {
				log.debug("PIN & repeat are matching - persisting");
				// Errors from earlier failed attempts are cleared before the PIN is saved.
				dialog.pinField.setError(null);
				dialog.pinRepeatField.setError(null);
				savePin();
				// Dismissal happens only here, since the button no longer closes the dialog by
				// itself.
				dialog.dismiss();

				PiwikAnalytics.trackEvent("AppPin", "PinOk");
			}
		}
	}
}
