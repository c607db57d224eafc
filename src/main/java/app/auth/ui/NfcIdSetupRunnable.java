/*
 * Shows SetNfcTagIdDialog with the launch-intent tag in its arguments, offering to register it.
 * handleLaunchIntent hands it to the DialogDispatcher, so it may run after the activity has begun
 * closing.
 */
package app.auth.ui;

import android.app.Activity;
import android.app.DialogFragment;
import android.os.Bundle;

import at.ac.valvorix.commons.droid.security.authentication.NfcTag;
import at.ac.valvorix.commons.droid.security.authentication.userpin.gui.SetNfcTagIdDialog;

final class NfcIdSetupRunnable implements Runnable {

    final Activity activity;
    final NfcTag tag;

    NfcIdSetupRunnable( Activity activity, NfcTag tag ) {
        this.activity = activity;
        this.tag = tag;
    }

    @Override
    public void run() {
        try {
            // Skips the dialog when the activity is finishing or destroyed, since fragment
            // transactions can then fail.
            if ( !activity.isFinishing( ) && !activity.isDestroyed( ) ) {
                DialogFragment setTagIdDialog = new SetNfcTagIdDialog( );
                Bundle bundle = new Bundle( );
                bundle.putParcelable( "at.ac.valvorix.commons.droid.security.authentication.userpin.gui.SetNfcTagIdDialog.ARG_NFC_TAG", tag );
                setTagIdDialog.setArguments( bundle );
                // Tagged "SetNfcTagIdDialog", the name handleLaunchIntent checks to avoid showing
                // it twice.
                setTagIdDialog.show( activity.getFragmentManager( ), "SetNfcTagIdDialog" );
            }
        } catch (IllegalStateException e) {
            // Covers show() failing once the host's state is saved; the offer is then dropped.
            LocalAuthenticator.log.warn( "Not showing Set PIN dialog, since our host has been finished already" );
        }
    }

    @Override
    public String toString( ) {
        return "NFC ID Setup " + super.toString( );
    }
}
