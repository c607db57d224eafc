/*
 * Dialog button handler that finishes the whole owning activity instead of only closing the
 * dialog, whatever button was pressed.
 */
package at.ac.valvorix.commons.account;

import android.content.DialogInterface;

class FinishOnClickListener implements DialogInterface.OnClickListener
{
  
  final BradatecAuthenticatorActivity activity;

  FinishOnClickListener(BradatecAuthenticatorActivity activity)
  {
    this.activity = activity;
  }

  @Override
  public void onClick(DialogInterface di, int i)
  {
    activity.finish();
  }
}
