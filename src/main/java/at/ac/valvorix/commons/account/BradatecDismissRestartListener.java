package at.ac.valvorix.commons.account;

import android.content.DialogInterface;

import at.ac.valvorix.commons.droid.util.gui.AutoClickTask;

/**
 * Dismiss listener that cancels the auto-click task and checks the protection
 * mode with {@code true}.
 */
class BradatecDismissRestartListener implements DialogInterface.OnDismissListener
{

// CREATORS/DESTRUCTORS
    BradatecDismissRestartListener(BradatecAuthenticatorActivity activity,
        AutoClickTask callback)
    {
        this.activity = activity;
        this.callback = callback;
    }



// FIELDS    
    final BradatecAuthenticatorActivity activity;
    final AutoClickTask callback;


    
// INTERFACES
    @Override
    public void onDismiss(DialogInterface dialog)
    {
        // The pending auto-click is cancelled first so it cannot fire after the dialog is gone.
        // Passing true is the only difference from BradatecDismissKeepListener.
        activity.autoClickHandler.cancelAutoCommit(callback);
        activity.checkProtectionModeOnDismiss(true);
    }

}
