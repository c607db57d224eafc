package at.ac.valvorix.commons.account;

import android.content.DialogInterface;

/**
 * Click listener that does nothing.
 */
class ConfirmNoOpClickListener implements DialogInterface.OnClickListener
{

// CREATORS/DESTRUCTORS
    ConfirmNoOpClickListener(BradatecAuthenticatorActivity activity)
    {
        // The activity is kept but never used; the button press alone closes the dialog.
        this.activity = activity;
    }

    
    
// FIELDS
    final BradatecAuthenticatorActivity activity;
    
    
    
// INTERFACES
    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        // nothing to do
    }

}
