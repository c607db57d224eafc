/*
 * Shows the activation screen for the selected service. When no service is selected, it hands the
 * intent on to ServiceSelectorActivity and finishes. Otherwise it fills in the device id from the
 * "username" extra and the PIN from the first activation PIN in any NDEF messages, and applies the
 * backend protection policy. activate sends ACTIVATE with a ResultReceiver. Result code 3 leads to
 * onActivated and 2 to onActivationFailed. On dismissal, the success dialog stores the protection
 * choice and either finishes or restarts the app, depending on whether an AccountManager caller is
 * waiting. Dialogs from the toggle and the switch-service button go through the shared
 * DialogDispatcher.
 */
package at.ac.valvorix.commons.account;

import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.os.ResultReceiver;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;

import app.device.profile.BradatecService;
import at.ac.valvorix.commons.bradatec.deviceconfig.gui.ServiceSelectorActivity;
import at.ac.valvorix.commons.droid.application.account.AccountUtils;
import at.ac.valvorix.commons.droid.application.config.ApplicationConfigPreferences;
import at.ac.valvorix.commons.droid.gui.ChainableDialogFragment;
import at.ac.valvorix.commons.droid.gui.DialogDispatcher;
import at.ac.valvorix.commons.droid.gui.DialogPauseListener;
import at.ac.valvorix.commons.droid.gui.GuiUtil;
import at.ac.valvorix.commons.droid.nfc.ndef.ActivationPin;
import at.ac.valvorix.commons.droid.security.authentication.NfcTag;
import at.ac.valvorix.commons.droid.util.gui.AutoClickTask;
import at.ac.valvorix.diabcare.authenticator.policy.BackendProtectionPolicy;
import at.ac.valvorix.diabcare.bradatec.deviceconfig.persistence.DeviceConfigContract;
import at.ac.valvorix.herzmobil2.R;

import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Login/activation screen: takes the device id and PIN for the selected service, sends ACTIVATE
 * to {@link BradatecRemoteAuthenticatorService} and offers app protection as the backend policy
 * says. Without a selected service the {@link ServiceSelectorActivity} comes first.
 */
public class BradatecAuthenticatorActivity extends Activity implements DialogPauseListener,
    GenericBradatecAccount.SwitchServiceWarningDialogFragment.SwitchServiceWarningDlgListener {

    /**
     * Nested listener classes share this logger, so it is package-visible.
     */
    static final Logger logger = LoggerFactory.getLogger(BradatecAuthenticatorActivity.class);

    /**
     * The action and every extra key are built by appending to this prefix, for example SERVICE +
     * "ACTIVATE" and SERVICE + "AUTH.PIN".
     */
    private static final String SERVICE = "at.ac.valvorix.commons.account.BradatecRemoteAuthenticatorService.";

    /**
     * onActivated uses this to auto-commit the positive button of the success dialog.
     */
    final GuiUtil autoClickHandler = GuiUtil.create();
    final DialogDispatcher dialogScheduler = DialogDispatcher.getInstance();

    /**
     * The toggle is read in activate, to decide whether to send the tag, and in
     * checkProtectionModeOnDismiss, to store the mode.
     */
    CompoundButton appProtectionToggle;
    /** the app's store page, in the store app or else in the browser */
    Uri linkUri;
    Uri fallbackLinkUri;

    private EditText deviceIdField;
    private EditText pinField;
    private Button okButton;
    /**
     * This is set only when loadSelected succeeds; on failure onCreate returns before anything
     * uses it.
     */
    private BradatecService service;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // A missing selection shows up as Resources.NotFoundException.
            service = BradatecService.loadSelected();
        } catch (Resources.NotFoundException e) {
            logger.info("No service selected yet - selecting one first");
            // The return skips the layout setup because startServiceSelector has already called
            // finish.
            startServiceSelector(true);
            return;
        }
        setTitle(service.getVerboseName());
        setContentView(R.layout.commons_authenticator);
        // Both store links are built from this app's own package name.
        linkUri = Uri.parse("market://details?id=" + getPackageName());
        fallbackLinkUri = Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName());

        deviceIdField = (EditText) findViewById(R.id.authenticator_device_id);
        pinField = (EditText) findViewById(R.id.authenticator_pin);
        appProtectionToggle = (CompoundButton) findViewById(R.id.authenticator_app_protection);
        okButton = (Button) findViewById(R.id.authenticator_bt_ok);
        okButton.setOnClickListener(new ActivateClickListener());
        findViewById(R.id.authenticator_bt_switch_service).setOnClickListener(new SwitchServiceClickListener());

        deviceIdField.setText(getIntent().getStringExtra("username"));
        // The NDEF extra comes as a Parcelable[]. Arrays.copyOf copies it into a real
        // NdefMessage[], which a cast could not do.
        Parcelable[] ndef = getIntent().getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
        if (ndef != null) {
            ActivationPin[] pins = ActivationPin.parse(Arrays.copyOf(ndef, ndef.length, NdefMessage[].class));
            // Only the first PIN found is used; with no PIN the field stays empty.
            if (pins.length > 0) {
                pinField.setText(pins[0].getPin());
            }
        }

        // the backend decides whether the protection is mandatory
        Bundle metaData = new Bundle();
        // The policy only receives the backend URI of the selected service; PolicyChangeListener
        // gets its outcome.
        metaData.putString("BACKEND_URI", service.getServiceUri().toString());
        new BackendProtectionPolicy(new PolicyChangeListener(this)).onResult(metaData);
        appProtectionToggle.setOnCheckedChangeListener(new AppSecurityCheckedListener(this));

        // a service tag naming another service than the selected one
        Uri data = getIntent().getData();
        // The warning shows only when the intent data begins with the service selection URI and
        // its last segment names a different service. For example, with "foo" selected, ".../bar"
        // warns and ".../FOO" does not.
        if (data != null && data.toString().startsWith(DeviceConfigContract.ServiceSelectionTable.SERVICE_URI.toString())
            && !data.getLastPathSegment().equalsIgnoreCase(service.getName())) {
            dialogScheduler.showDialog(new ServiceSwitcherWarningRunnable(this));
        }
    }

    /**
     * The current extras and data are copied forward so that NFC and account extras reach the
     * selector. preselect is true from onCreate and false after a confirmed switch.
     */
    private void startServiceSelector(boolean preselect) {
        Intent intent = new Intent(this, ServiceSelectorActivity.class);
        intent.putExtras(getIntent());
        intent.setData(getIntent().getData());
        intent.putExtra(ServiceSelectorActivity.EXTRA_SERVICE_PRESELECT, preselect);
        startActivity(intent);
        finish();
    }

    /**
     * Both inputs are trimmed, so blank text counts as empty and stops activation with an error
     * dialog.
     */
    private void activate() {
        String deviceId = deviceIdField.getText().toString().trim();
        String pin = pinField.getText().toString().trim();
        if (TextUtils.isEmpty(deviceId) || TextUtils.isEmpty(pin)) {
            new AlertDialog.Builder(this).setIcon(R.drawable.error_74x74)
                .setTitle(R.string.authenticator_missing_input_title)
                .setMessage(R.string.authenticator_missing_input_msg)
                .setPositiveButton(android.R.string.ok, new WarningNoOpClickListener(this)).show();
            return;
        }
        // OK stays disabled while the request runs and is re-enabled only in onActivationFailed.
        okButton.setEnabled(false);
        Intent intent = new Intent(this, BradatecRemoteAuthenticatorService.class);
        intent.setAction(SERVICE + "ACTIVATE");
        intent.putExtra(SERVICE + "AUTH.NAME", deviceId);
        intent.putExtra(SERVICE + "AUTH.PIN", pin);
        intent.putExtra(SERVICE + "AUTH.URI", service.getServiceUri().toString());
        // the tag the app was started with locks the app
        byte[] tagId = getIntent().getByteArrayExtra(NfcAdapter.EXTRA_ID);
        // The tag is sent only when protection is checked and the app was started by a tag with an
        // id.
        if (appProtectionToggle.isChecked() && tagId != null) {
            intent.putExtra(SERVICE + "PROTECT", new NfcTag(tagId));
        }
        intent.putExtra(SERVICE + "STATUS_RECEIVER", new ActivationResultReceiver());
        logger.info("Activating device {} at {}", deviceId, service.getServiceUri());
        startService(intent);
    }

    /**
     * The account name is the same trimmed device id that activate sent.
     */
    private void onActivated() {
        AccountAuthenticatorResponse response =
            getIntent().getParcelableExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE);
        if (response != null) {
            Bundle result = new Bundle();
            result.putString(AccountManager.KEY_ACCOUNT_NAME, deviceIdField.getText().toString().trim());
            result.putString(AccountManager.KEY_ACCOUNT_TYPE, AccountUtils.getAccountType(this));
            response.onResult(result);
        }
        AlertDialog dlg = new AlertDialog.Builder(this).setIcon(R.drawable.dialog_ok_apply_6_64x64)
            .setTitle(R.string.authenticator_activated_title).setMessage(R.string.authenticator_activated_msg)
            .setPositiveButton(android.R.string.ok, new ConfirmNoOpClickListener(this)).create();
        dlg.show();
        // The returned task goes to both dismiss listeners.
        AutoClickTask task = autoClickHandler.startAutoCommit(dlg.getButton(Dialog.BUTTON_POSITIVE));
        // the account manager's caller stays; otherwise the app restarts and picks up the pending activation
        dlg.setOnDismissListener(response != null ? new BradatecDismissKeepListener(this, task)
            : new BradatecDismissRestartListener(this, task));
    }

    private void onActivationFailed(Bundle resultData) {
        okButton.setEnabled(true);
        // A failure without a bundle shows status 0 in the message.
        int status = resultData != null ?
            resultData.getInt("at.ac.valvorix.commons.bradatec.AbstractBradatecTask.RESPONSE_SC") : 0;
        new AlertDialog.Builder(this).setIcon(R.drawable.error_74x74)
            .setTitle(R.string.pending_activation_fail_title)
            .setMessage(getString(R.string.pending_activation_fail_text, status))
            .setPositiveButton(R.string.authenticator_retry, new RetryNoOpClickListener(this))
            .setNeutralButton(R.string.authenticator_open_store, new OpenLinkOnClickListener(this))
            .setNegativeButton(android.R.string.cancel, new FinishOnClickListener(this))
            .setOnCancelListener(new FinishOnCancelListener(this)).show();
    }

    /** Stores the chosen protection mode, then leaves (restarting the app if asked). */
    void checkProtectionModeOnDismiss(boolean restart) {
        logger.debug("App protection: {}, restart: {}", appProtectionToggle.isChecked(), restart);
        // The choice is stored whatever the restart flag is.
        ApplicationConfigPreferences.setCheckIdOnStartup(appProtectionToggle.isChecked());
        if (restart) {
            // With no launch intent nothing is restarted, but the activity still finishes.
            Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
            if (launch != null) {
                startActivity(launch.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            }
        }
        finish();
    }

    @Override
    public void pauseDialog(String dialogName) {
        logger.debug("pauseDialog: {}", dialogName);
        // Only the no-protection warning is handled; a pause of it sets the toggle back on.
        if (ConfirmNoAppSecurityWarningDlg.TAG.equals(dialogName)) {
            // the user keeps the app protection
            appProtectionToggle.setChecked(true);
        }
    }

    @Override
    public void onSwitchServiceConfirmed() {
        // false means the selector opens without preselecting the service.
        startServiceSelector(false);
    }

    /** OK: activates the device with the id and PIN typed in. */
    final class ActivateClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            activate();
        }
    }

    /** Switch service: warns first, then opens the service selector. */
    final class SwitchServiceClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            dialogScheduler.showDialog(new ServiceSwitcherWarningRunnable(BradatecAuthenticatorActivity.this));
        }
    }

    /** Reports ACTIVATE: 3 done, 2 error. */
    @SuppressLint("ParcelCreator")
    final class ActivationResultReceiver extends ResultReceiver {

        ActivationResultReceiver() {
            // new Handler() binds to the looper of the thread that creates it; activate runs from
            // a click, so results arrive on the UI thread.
            super(new Handler());
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            logger.debug("Activation result: {}", resultCode);
            // Result codes other than 3 and 2 are only logged.
            if (resultCode == 3) {
                onActivated();
            } else if (resultCode == 2) {
                onActivationFailed(resultData);
            }
        }
    }

    /**
     * Asks the user to confirm going without app protection.
     */
    public static class ConfirmNoAppSecurityWarningDlg extends ChainableDialogFragment {

        /**
         * pauseDialog compares against this tag to recognise this dialog.
         */
        public static String TAG = "ConfirmNoAppSecurityWarningDlg";

        public ConfirmNoAppSecurityWarningDlg() {
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // The dialog cannot be cancelled, so the user has to confirm or decline.
            setCancelable(false);
            return new AlertDialog.Builder(getActivity()).setIcon(R.drawable.error_74x74)
                .setTitle(R.string.no_app_security_dlg_title)
                .setMessage(R.string.no_app_security_dlg_msg)
                .setPositiveButton(R.string.no_app_security_dlg_confirm, new ConfirmNoAppSecurityConfirmListener(this))
                .setNegativeButton(R.string.no_app_security_dlg_decline, new ConfirmNoAppSecurityDeclineListener(this))
                .create();
        }

        @SuppressLint("MissingSuperCall")
        @Override
        public void onPause() {
            // onPause and onResume forward to the ChainableDialogFragment pause and resume methods
            // rather than the Fragment ones, hence the suppressed lint warning.
            super.pauseDialog(TAG);
        }

        @SuppressLint("MissingSuperCall")
        @Override
        public void onResume() {
            super.resumeDialog(TAG);
        }
    }
}
