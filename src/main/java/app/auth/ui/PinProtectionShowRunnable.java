package app.auth.ui;

import android.app.DialogFragment;

import at.ac.valvorix.commons.droid.security.authentication.userpin.gui.PinProtectionDialog;

/**
 * Shows the PIN validation fragment when the dispatcher runs it. Its arguments already carry the
 * message the dialog answers with.
 */
class PinProtectionShowRunnable implements Runnable {

    final LocalAuthenticator authenticator;
    final DialogFragment fragment;

    PinProtectionShowRunnable( LocalAuthenticator authenticator, DialogFragment fragment ){
        this.authenticator = authenticator;
        this.fragment = fragment;
    }

    @Override
    public void run() {
        // Shown under the dialog class's own tag, so it can be looked up by that tag.
        fragment.show( authenticator.activity.getFragmentManager( ), PinProtectionDialog.tag );
        // The fragment makes its dialog once shown; kept as the validation dialog, it keeps a
        // second one from being shown over it.
        authenticator.activity.getFragmentManager( ).executePendingTransactions( );
        authenticator.dialog = fragment.getDialog( );
    }

    @Override
    public String toString( ) {
        return "PinProtectionDialog " + super.toString( );
    }
}
