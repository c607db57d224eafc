/*
 * Shows SetPinDialog when authenticate finds an account with neither a tag nor a PIN stored. It
 * runs through the DialogDispatcher and does nothing if the activity is closing.
 */
package app.auth.ui;

import at.ac.valvorix.commons.security.authentication.userpin.gui.SetPinDialog;

class SetPinSetupRunnable implements Runnable {

    final LocalAuthenticator authenticator;

    SetPinSetupRunnable( LocalAuthenticator authenticator ){
        this.authenticator = authenticator;
    }

    @Override
    public void run() {
        try {
            // Fragment transactions on a finishing or destroyed activity may throw, so those cases
            // are skipped.
            if (!authenticator.activity.isFinishing( ) && !authenticator.activity.isDestroyed( )) {
                SetPinDialog setPinDialog = new SetPinDialog( );
                setPinDialog.show( authenticator.activity.getFragmentManager( ), "SetPinDialog" );
            }
        } catch (IllegalStateException e) {
            LocalAuthenticator.log.warn( "Not showing Set PIN dialog, since our host has been finished already" );
        }
    }

    @Override
     public String toString( ) {
        return "PIN Setup " + super.toString( );
    }
}
