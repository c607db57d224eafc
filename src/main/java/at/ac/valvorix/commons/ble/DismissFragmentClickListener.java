/*
 * Click listener for the time validation dialog's OK button. Closing the dialog leads to the
 * fragment's onDismiss, which runs any callback that was set.
 */
package at.ac.valvorix.commons.ble;

import android.content.DialogInterface;

/**
 * Dismisses the dialog when clicked.
 */
class DismissFragmentClickListener implements DialogInterface.OnClickListener
{

// FIELDS
    final BleDeviceTimeValidationFragment fragment;



// CREATORS
    DismissFragmentClickListener(BleDeviceTimeValidationFragment fragment)
    {
        this.fragment = fragment;
    }



// INTERFACES
    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        dialog.dismiss();
    }





}
