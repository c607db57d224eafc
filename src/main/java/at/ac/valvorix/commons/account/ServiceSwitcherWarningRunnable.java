/*
 * Shows the switch-service warning dialog, passing the activity's current title as the
 * current-service argument, unless a fragment with the same tag is already in the activity's
 * fragment manager.
 */
package at.ac.valvorix.commons.account;

import android.app.DialogFragment;
import android.app.Fragment;
import android.os.Bundle;

class ServiceSwitcherWarningRunnable implements Runnable
{

  final BradatecAuthenticatorActivity activity;

  ServiceSwitcherWarningRunnable(BradatecAuthenticatorActivity activity)
  {
    this.activity = activity;
  }

  @Override
  public void run()
  {
    DialogFragment f = GenericBradatecAccount.newSwitchServiceWarningDialog();
    Bundle args = new Bundle();
    args.putString(GenericBradatecAccount.SwitchServiceWarningDialogFragment.currentServiceKey,
      activity.getTitle().toString());
    f.setArguments(args);

    // The tag lookup stops repeated runs from stacking duplicate warnings; the new fragment is
    // built before this check and is simply not shown if one exists.
    Fragment prev = activity.getFragmentManager().findFragmentByTag(
      GenericBradatecAccount.SwitchServiceWarningDialogFragment.TAG);

    if (prev != null)
      BradatecAuthenticatorActivity.logger.debug("Already showing a switch service warning" + prev);
    else
      f.show(activity.getFragmentManager(),
        GenericBradatecAccount.SwitchServiceWarningDialogFragment.TAG);

  }

  @Override
  public String toString()
  {
    // Appends the default object string so log lines can tell instances apart.
    return "Service Switcher Warning" + super.toString();
  }
}
