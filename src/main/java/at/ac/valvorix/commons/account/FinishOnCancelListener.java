package at.ac.valvorix.commons.account;

import android.content.DialogInterface;

/**
 * Finishes the activity when the dialog is canceled.
 */
class FinishOnCancelListener implements DialogInterface.OnCancelListener
{

// CREATORS/DESTRUCTORS
    FinishOnCancelListener(BradatecAuthenticatorActivity activity)
    {
        this.activity = activity;
    }

    
    
// FIELDS
    final BradatecAuthenticatorActivity activity;
    
    
    
// INTERFACES
    @Override
    public void onCancel(DialogInterface dialog)
    {
        // Cancelling, for example with the back key, ends the whole activity, not just the dialog.
        activity.finish();
    }

}
