/*
 * Dialog button handler that dismisses the dialog it belongs to, whatever button index is passed.
 */
package at.ac.valvorix.commons.account;

import android.content.DialogInterface;

class DismissOnClickListener implements DialogInterface.OnClickListener
{
  final BradatecAuthenticatorActivity activity;

  DismissOnClickListener(BradatecAuthenticatorActivity activity)
  {
    this.activity = activity;


  }

  @Override
  public void onClick(DialogInterface di, int i)
  {
    di.dismiss();
  }
}
