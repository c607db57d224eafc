/*
 * Shows SetPinDialog after a valid NFC tag when the user checked the setup-PIN box in the
 * validation dialog.
 */
package app.auth.ui;

import at.ac.valvorix.commons.security.authentication.userpin.gui.SetPinDialog;

class SetPinShowRunnable implements Runnable {

    final LocalAuthenticator authenticator;

    SetPinShowRunnable( LocalAuthenticator authenticator ) {
        this.authenticator = authenticator;
    }

    @Override
    public void run() {
        SetPinDialog setPinDialog = new SetPinDialog( );
        // Uses the tag "SetPinDialog", the same one SetPinSetupRunnable uses.
        setPinDialog.show( authenticator.activity.getFragmentManager( ), "SetPinDialog" );
    }

    @Override
    public String toString( ) {
        return "SetPinDialog " + super.toString( );
    }
}
