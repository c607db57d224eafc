/*
 * Handles the NFC dialog's "use PIN" button by switching the user to PIN entry.
 */
package app.auth.ui;

import android.content.DialogInterface;

class PinFallbackClickListener implements DialogInterface.OnClickListener {

    final LocalAuthenticator authenticator;

    PinFallbackClickListener( LocalAuthenticator authenticator ) {
        this.authenticator = authenticator;
    }

    @Override
    public void onClick( DialogInterface dialog, int which ) {
        LocalAuthenticator.log.debug( "PIN instead of NFC tag -> redirect to PIN entry" );
        // Needed because the clicked NFC dialog may still count as showing, and the guard in
        // showPinValidationDialog would otherwise refuse.
        authenticator.dialog = null;
        authenticator.showPinValidationDialog( );
    }
}
