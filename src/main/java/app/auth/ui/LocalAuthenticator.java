/*
 * Decides whether the user may use the activity. Protection applies only when check-id-on-startup
 * is enabled and the account status is at least ACTIVATION_PENDING; otherwise access is granted at
 * once. Credentials from the launch intent are compared with the stored NFC tag, then with the
 * user PIN. If they don't match, the NFC dialog is shown when a tag is stored; otherwise a
 * launch-intent tag may be offered for registration, then the PIN entry or PIN setup dialog
 * follows. The shared dialog field marks the validation dialog on screen, and PIN results return
 * through AuthResponseHandler to the message given to setReplyMessage.
 */
package app.auth.ui;

import android.accounts.Account;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.widget.CheckBox;

import at.ac.valvorix.commons.droid.application.account.AccountUtils;
import at.ac.valvorix.commons.droid.application.config.ApplicationConfigPreferences;
import at.ac.valvorix.commons.droid.gui.DialogDispatcher;
import at.ac.valvorix.commons.droid.security.authentication.AppAuthCredentials;
import at.ac.valvorix.commons.droid.security.authentication.NfcTag;
import at.ac.valvorix.commons.droid.security.authentication.userpin.UserPin;
import at.ac.valvorix.commons.droid.security.authentication.userpin.gui.PinProtectionDialog;
import at.ac.valvorix.commons.droid.util.gui.InactivityTimer;
import at.ac.valvorix.diabcare.BuildFlags;
import at.ac.valvorix.herzmobil2.R;
import app.bradatec.config.AppContext;
import app.bradatec.config.BuildInfo;

import java.lang.ref.WeakReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper class for the in-app authentication through an NFC tag or a user pin.
 */
public class LocalAuthenticator {
    /**
     * Package-private so the listener and runnable classes log through the same logger.
     */
    static final Logger log = LoggerFactory.getLogger( LocalAuthenticator.class );

    /**
     * Evaluated once, when the class is initialised, so AppContext must already hold a context by
     * then.
     */
    public static final boolean nfcSupported = hasNfcFeature();
    // If no credentials are given, a secure keyguard counts as a valid authentication
    public static final boolean keyguardAuthEnabled = BuildFlags.DEBUG;

    final DialogDispatcher dispatcher;
    /**
     * Package-private because the listeners and runnables reach the host activity through it.
     */
    final Activity activity;
    /**
     * Looked up once in the constructor, so an account added later is not seen by this instance.
     */
    private final Account account;

    /**
     * Template for the success message sent by AuthResponseHandler; while null, a successful PIN
     * entry is only logged.
     */
    private Message replyMessage;
    /**
     * Current validation dialog, or null when none. It is set by showNfcValidationDialog and
     * PinProtectionShowRunnable and cleared by the handler, the click listeners and
     * dismissValidationDialog.
     */
    Dialog dialog = null;

    public LocalAuthenticator( Activity activity ){
        dispatcher = DialogDispatcher.getInstance( );
        this.activity = activity;
        this.account = AccountUtils.getAccount( this.activity );
    }

    /**
     * Validates the given credentials and, if they are not valid, shows the appropriate
     * local auth dialog.
     *
     * @param credentials the credentials to validate, may be null
     * @return true if authenticated, otherwise false because a local auth challenge was started
     */
    private boolean authenticate( AppAuthCredentials credentials ) {
        log.debug( "Authenticating credentials: " + credentials );
        boolean isAuhenticated;

        // Depends on the enum's declaration order: every status declared at or after
        // ACTIVATION_PENDING counts as having an account to protect.
        if ( ApplicationConfigPreferences.isCheckIdOnStartup( ) && AccountUtils.getAccountStatus( activity ).ordinal( )
          >= AccountUtils.AccountStatus.ACTIVATION_PENDING.ordinal( ) ) {
            // If the credentials aren't valid we have three cases: a) the account is locked
            // through an NFC tag, b) the account is locked through a user pin, c) the
            // account has no lock at all
            isAuhenticated = isValidCredentials( credentials ); // <- works for NfcTag and UserPin
            if ( isAuhenticated ) {
                log.debug( "Valid credentials detected" );
                dismissValidationDialog( );
            }
            else {
                log.debug( "No valid credentials provided" );
                // A stored NFC tag takes precedence; the PIN is then reachable only through the
                // dialog's fallback button.
                if ( NfcTag.isSet( activity, account ) ) { // <- case a
                    log.debug( "Nfc Tag ID Lock" );
                    showNfcValidationDialog( );
                }
                else { // we know that there is no NFC tag registered
                    // offer to register an NFC tag the activity may have been launched with
                    handleLaunchIntent( activity );
                    if ( UserPin.isSet( activity, account ) ) { // <- case b
                        log.debug( "App PIN Lock" );
                        showPinValidationDialog( );
                    }
                    else { // <- case c: no lock for this account, offer to set a pin
                        log.debug( "No PIN set - will display set PIN dialog (if enabled)" );
                        // Shown through the dispatcher rather than directly, like the other
                        // dialogs here.
                        dispatcher.showDialog( new SetPinSetupRunnable( this ) );
                    }
                }
            }
        }
        else {
            log.info("No account present - allowing app access");
            // Without an account or with the startup check off, no credentials are examined at
            // all.
            isAuhenticated = true;
        }

        return isAuhenticated;
    }

    /**
     * Returns false when a challenge dialog was started; the later outcome arrives through the
     * reply message, not this return value.
     */
    public boolean authenticateFromIntent( ) {
        log.debug( ".authenticate (from intent credentials)" );
        return authenticate( getIntentCredentials( ) );
    }

    /*
     * Authenticate is successful if the passed credentials are valid or, if no credentials
     * are given, if the user authenticated via keyguard.
     */
    protected boolean isValidCredentials( AppAuthCredentials credentials ) {
        // Precondition: an account must exist. authenticate only calls this after its
        // account-status check passes.
        if ( account == null ) {
            throw new IllegalStateException( "I'm testing the validity of an nfc tag where no backend account is present!" );
        }
        boolean isValid = false;
        if ( credentials != null ) {
            // Check the NFC tag first, then the user pin
            if ( nfcSupported ) {
                // Whichever side is null, the result is false, so a missing stored tag never
                // validates. Without NFC hardware, only the PIN is compared.
                isValid = credentials.equals( NfcTag.get( activity, account ) );
                log.debug( "isValid after tagId: " + isValid );
            }
            if ( !isValid ) {
                isValid = credentials.equals( UserPin.get( activity, account ) );
                log.debug( "isValid after user pin: " + isValid );
            }
        } else if ( keyguardAuthEnabled ) {
            // Reached only when no credentials were passed and keyguardAuthEnabled is set
            // (BuildFlags.DEBUG). A device without a secure lock screen still fails here.
            KeyguardManager keyguardManager = (KeyguardManager) activity.getSystemService( Context.KEYGUARD_SERVICE );
            if ( keyguardManager != null && keyguardManager.isKeyguardSecure( ) ) {
                isValid = true;
            }
            log.debug( "Authentication through secure keyguard: " + isValid );
        }
        else
            log.debug( "No credentials give - not a valid auth" );
        return isValid;
    }

    /**
     * Must be called before the PIN dialog reports success; a later call is not applied to a
     * response that was already handled.
     */
    public void setReplyMessage(Message msg ) {
        replyMessage = msg;
    }

    /**
     * Reads the raw tag id from the launch intent's NfcAdapter.EXTRA_ID and offers to register it
     * when it differs from the stored tag. Within authenticate it runs only when no tag is stored.
     */
    public static void handleLaunchIntent( Activity activity ) {
        if ( nfcSupported ) {
            final byte[] tag = activity.getIntent( ).getByteArrayExtra( NfcAdapter.EXTRA_ID );
            if ( tag != null ) {
                log.debug( "We've been launched with an NFC tag, but don't have an tag stored" );
                final NfcTag nfcTag = new NfcTag( tag );
                Account account = AccountUtils.getAccount( activity );
                if ( !nfcTag.equals( NfcTag.get( activity, account ) ) ) {
                    log.debug( "This is a new NFC tag -> offer user to use it for future use" );
                    Fragment prev = activity.getFragmentManager( ).findFragmentByTag( "SetNfcTagIdDialog" );
                    // The tag matches the one NfcIdSetupRunnable uses, so a resumed dialog for an
                    // earlier launch suppresses a duplicate.
                    if ( prev != null && prev.isResumed( ) ) {
                        log.warn( "We already show the SetNfcTagIdDialog fragment" );
                    } else {
                        DialogDispatcher.getInstance( ).showDialog( new NfcIdSetupRunnable( activity, nfcTag ) );
                    }
                }
            } else {
                log.debug( "No NFC tag detected in intent" );
            }
        }else {
            log.debug( "NFC ID authentication is disabled in LocalAuthenticator" );
        }
    }

    /**
     * Holds the authenticator weakly, so a pending PIN response does not keep the activity alive.
     * If the authenticator has been collected, the response is dropped.
     */
    private final static class AuthResponseHandler extends Handler {

        private final WeakReference<LocalAuthenticator> authenticatorRef;

        public AuthResponseHandler( WeakReference<LocalAuthenticator>authenticatorRef ){
            this.authenticatorRef = authenticatorRef;
        }

        @Override
        public void handleMessage( Message msg ) {
            log.debug( "handleMsg: " + msg );
            LocalAuthenticator authenticator = authenticatorRef.get( );
            if ( authenticator == null ) {
                log.warn( "Authenticator is gone - ignoring PIN dialog response" );
                return;
            }

            // A what of 1 counts as success; any other value is treated as a cancelled or failed
            // PIN entry.
            if (msg.what == 1 ) {
                authenticator.dialog = null;
                if ( authenticator.replyMessage != null ) {
                    // Forward the successful authentication to the reply message's target
                    final Message returnMsg = authenticator.replyMessage.getTarget( ).obtainMessage( );
                    returnMsg.copyFrom( authenticator.replyMessage );
                    returnMsg.what = 100;
                    returnMsg.obj = msg.obj; // carry the payload
                    returnMsg.sendToTarget( );
                }
                else {
                    log.warn( "No msg to send back on valid credentials" );
                }
            } else {
                log.info( "We haven't been auth by the user PIN -> dlg cancelled" );
                // Finishing the activity denies access. The cast below notifies the activity only
                // when it implements AppFinishListener.
                authenticator.activity.finish( ); // don't allow access (b/c auth was not successful)
                // notify listener
                try {
                    ((InactivityTimer.AppFinishListener)authenticator.activity).onAppFinish( );
                } catch (ClassCastException e) {
                    log.warn( "Activity is not an AppFinishListener - won't notify via callback" );
                }
            }
            super.handleMessage( msg );
        }
    }

    /**
     * Asks the package manager whether the device declares the NFC feature.
     */
    private static boolean hasNfcFeature() {
        return AppContext.getContext( ).getPackageManager().hasSystemFeature( PackageManager.FEATURE_NFC );
    }

    private void showNfcValidationDialog( ) {
        log.debug( "Showing NFC validation dialog" );

        // Keeps a second dialog from stacking over one already shown, whether it is the NFC or the
        // PIN dialog.
        if ( dialog != null && dialog.isShowing( ) ) {
            log.debug( "NFC Validation Dialog is already showing - won't trigger a new one" );
        }
        else {
            AlertDialog.Builder nfcIdValidationDlgBuilder = new AlertDialog.Builder( activity )
              .setTitle( R.string.alert_validate_nfc_id_title )
              .setMessage( R.string.alert_validate_nfc_id_msg )
              .setIcon( R.drawable.lock_52x52 )
              .setNegativeButton( R.string.alert_validate_nfc_id_cancel, new NfcNegativeClickListener( this ) );
            // Don't show the pin access button if we don't have a pin set
            if ( UserPin.isSet( activity, account ) ) {
                log.debug( "We do have a user pin set - offer option to unlock with PIN instead of NFC" );
                // PinFallbackClickListener replaces this dialog with the PIN entry. Without a PIN,
                // the dialog instead shows a layout for setting one up.
                nfcIdValidationDlgBuilder.setPositiveButton( R.string.alert_validate_nfc_id_pin, new PinFallbackClickListener( this ));
            }
            else
                nfcIdValidationDlgBuilder.setView( LayoutInflater.from( activity ).inflate( R.layout.nfc_id_protect_dlg_setup_pin, null ) );
            // Adds the "Forget NFC" button only in debuggable builds.
            if ( BuildInfo.debuggable )
                nfcIdValidationDlgBuilder.setNeutralButton( "Forget NFC", new ForgetNfcClickListener( this ) );

            // Stored before show(), so a second authenticate call during display hits the guard
            // above.
            dialog = nfcIdValidationDlgBuilder.create( );

            // Prevent dismissal through Back
            dialog.setCancelable( false );
            // These listeners report the dialog to the dispatcher as "AUTHENTICATION_DLG_ID" when
            // it appears and goes away.
            dialog.setOnShowListener( new NfcDialogShowListener( this ) );
            dialog.setOnDismissListener( new NfcDialogDismissListener( this ) );
            log.debug( "AUTHENTICATION_DLG_ID.show" );
            dialog.show( );
        }
    }

    /**
     * Package-private because PinFallbackClickListener calls it, after clearing dialog so this
     * guard lets it through.
     */
    final void showPinValidationDialog( ) {
        log.debug( "Showing user pin validation dialog" );

        if ( dialog != null && dialog.isShowing( ) ) {
            log.debug( "another validation dialog is already showing - won't trigger a new one" );
        }
        else {
            final DialogFragment fragment = new PinProtectionDialog( );
            Bundle arg = new Bundle( );
            // Message.obtain binds the message to a fresh AuthResponseHandler, which is how the
            // PIN dialog's answer reaches this instance.
            arg.putParcelable( "PinProtectDialog.auth_response",
              Message.obtain( new AuthResponseHandler( new WeakReference<>(this))) );
            fragment.setArguments( arg );

            try {
                // An IllegalStateException here is logged and swallowed, leaving no dialog shown.
                dispatcher.showDialog( new PinProtectionShowRunnable( this, fragment ) );
            } catch ( IllegalStateException e ) {
                log.warn( "Cannot show PIN protection DLG (we may be shutting down): " + e );
            }
        }
    }

    /**
     * Dismisses the validation dialog if it is showing and, if the user requested it
     * through the checkbox, shows the dialog to set up a PIN.
     */
    private void dismissValidationDialog( ) {
        if ( isValidationDialogShowing( ) ) {
            // findViewById returns null when the dialog has no such checkbox, so only a checked
            // box triggers setup.
            CheckBox nfcIdSetupWithPinCb = (CheckBox)dialog.findViewById(R.id.dialog_protect_nfc_id_setup_pin_cb);
            if ( nfcIdSetupWithPinCb != null && nfcIdSetupWithPinCb.isChecked( )) {
                log.debug( "User requested to setup additional PIN to ID card" );
                // Queued before the dismiss, so PIN setup follows the successful NFC validation.
                dispatcher.showDialog( new SetPinShowRunnable( this ) );
            }
            dialog.dismiss( );
            // Cleared so the next authenticate may show a fresh dialog.
            dialog = null;
        }
        else {
            log.debug( "Won't dismiss the validation dlg, since it is not shown" );
        }
    }

    /**
     * Returns null when the activity has no intent or the intent lacks the credentials extra.
     * authenticate then treats this as "no credentials".
     */
    private AppAuthCredentials getIntentCredentials( ) {
        AppAuthCredentials credentials = null;
        if ( activity.getIntent( ) != null ) {
            if ( activity.getIntent( ).hasExtra( "at.ac.valvorix.commons.nfc2.EXTRA_APP_CREDENTIALS" ) ) {
                credentials = (AppAuthCredentials) activity.getIntent( ).getParcelableExtra( "at.ac.valvorix.commons.nfc2.EXTRA_APP_CREDENTIALS" );
                log.debug( "Got app credentials from the intent" );
            }
            else
                log.debug( "No app credentials in the intent" );
        }
        else
            log.debug( "No intent to get app credentials from" );
        return credentials;
    }

    /**
     * Passing null removes the extra, so a later authenticateFromIntent on that intent finds no
     * credentials. A null intent is only logged.
     */
    public static void setCredentialsInIntent( Intent intent, AppAuthCredentials appCredentials ) {
        if ( intent != null ) {
            if ( appCredentials != null ) {
                intent.putExtra( "at.ac.valvorix.commons.nfc2.EXTRA_APP_CREDENTIALS", appCredentials );
                log.debug( "app credentials set in intent" );
            }
            else {
                log.debug( "No app credentials to set in the intent - clearing " );
                intent.removeExtra( "at.ac.valvorix.commons.nfc2.EXTRA_APP_CREDENTIALS" );
            }
        }
        else
            log.warn( "No intent to set app credentials in" );
    }

    /**
     * Checks for a dialog that is both stored and on screen; a stored but hidden dialog does not
     * count.
     */
    public boolean isValidationDialogShowing( ) {
        return dialog != null && dialog.isShowing( );
    }
}
