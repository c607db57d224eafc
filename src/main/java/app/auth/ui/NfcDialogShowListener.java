/*
 * Tells the shared DialogDispatcher the NFC validation dialog is showing, using the
 * "AUTHENTICATION_DLG_ID" key.
 */
package app.auth.ui;

import android.content.DialogInterface;

class NfcDialogShowListener implements DialogInterface.OnShowListener {

    final LocalAuthenticator authenticator;

    NfcDialogShowListener( LocalAuthenticator authenticator ) {
        this.authenticator = authenticator;
    }

    @Override
    public void onShow( DialogInterface dlg ) {
        LocalAuthenticator.log.debug( "mNfcIdValidation.onShow" );
        authenticator.dispatcher.onDialogResume( "AUTHENTICATION_DLG_ID" );
    }
}
