package at.ac.valvorix.commons.account;

import android.content.DialogInterface;

import at.ac.valvorix.commons.droid.util.gui.AutoClickTask;

/**
 * Dismiss listener that cancels the auto-click task and checks the protection
 * mode with {@code false}.
 */
class BradatecDismissKeepListener implements DialogInterface.OnDismissListener
{

// CREATORS/DESTRUCTORS
    BradatecDismissKeepListener(BradatecAuthenticatorActivity activity, 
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
        // Passing false is the only difference from BradatecDismissRestartListener.
        activity.autoClickHandler.cancelAutoCommit(callback);
        activity.checkProtectionModeOnDismiss(false);
    }

}
