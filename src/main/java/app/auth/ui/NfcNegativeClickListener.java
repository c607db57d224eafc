/*
 * Handles the NFC dialog's cancel button: it clears the shared dialog, finishes the activity to
 * deny access, and notifies it if it is an AppFinishListener.
 */
package app.auth.ui;

import android.content.DialogInterface;

import at.ac.valvorix.commons.droid.util.gui.InactivityTimer;

class NfcNegativeClickListener implements DialogInterface.OnClickListener {

    final LocalAuthenticator authenticator;

    NfcNegativeClickListener( LocalAuthenticator authenticator ) {
        this.authenticator = authenticator;
    }

    @Override
    public void onClick( DialogInterface dialog, int which ) {
        LocalAuthenticator.log.debug( "negative click" );
        // Cleared first so a later authenticate on this instance is not blocked by the guard.
        authenticator.dialog = null;
        authenticator.activity.finish( );
        try {
            ((InactivityTimer.AppFinishListener)authenticator.activity).onAppFinish( );
        } catch (ClassCastException e) {
            LocalAuthenticator.log.warn( "Won't validate....Activity is not an AppFinishListener - won't notify via callback" );
        }
    }
}
