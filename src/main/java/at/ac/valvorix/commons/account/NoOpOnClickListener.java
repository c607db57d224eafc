/*
 * Dialog button handler with an empty click body, for buttons whose only effect is what the dialog
 * itself does on click.
 */
package at.ac.valvorix.commons.account;

import android.content.DialogInterface;

class NoOpOnClickListener implements DialogInterface.OnClickListener
{
  
  final BradatecAuthenticatorActivity activity;

  NoOpOnClickListener(BradatecAuthenticatorActivity activity)
  {
    this.activity = activity;
  }

  @Override
  public void onClick(DialogInterface di, int i)
  {
    // NOOP just dismiss
  }
}
