/*
 * Reports the NFC validation dialog's dismissal to the shared DialogDispatcher under
 * "AUTHENTICATION_DLG_ID".
 */
package app.auth.ui;

import android.content.DialogInterface;

class NfcDialogDismissListener implements DialogInterface.OnDismissListener {

    final LocalAuthenticator authenticator;

    NfcDialogDismissListener( LocalAuthenticator authenticator ) {
        this.authenticator = authenticator;
    }

    @Override
    public void onDismiss( DialogInterface dlg ) {
        LocalAuthenticator.log.debug( "mNfcIdValidation.onDismiss" );
        // Pairs with the resume call in NfcDialogShowListener.
        authenticator.dispatcher.onDialogPause( "AUTHENTICATION_DLG_ID" );
    }
}
