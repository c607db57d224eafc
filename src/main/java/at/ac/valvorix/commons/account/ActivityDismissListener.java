/*
 * Cancels the pending automatic commit for one auto-click target on the owning activity whenever
 * the dialog this listener is attached to gets dismissed, by any means.
 */
package at.ac.valvorix.commons.account;

import android.content.DialogInterface;
import at.ac.valvorix.commons.droid.util.gui.AutoClickTask;

class ActivityDismissListener implements DialogInterface.OnDismissListener
{
  final BradatecAuthenticatorActivity activity;
  final AutoClickTask target;

  ActivityDismissListener(BradatecAuthenticatorActivity activity,
    AutoClickTask target)
  {
    this.activity = activity;
    this.target = target;
  }

  @Override
  public void onDismiss(DialogInterface di)
  {
    activity.autoClickHandler.cancelAutoCommit(target);
  }
}
