/*
 * Opens the activity's link URI with whatever app handles a view intent for it when a dialog
 * button is pressed.
 */
package at.ac.valvorix.commons.account;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;

class OpenLinkOnClickListener implements DialogInterface.OnClickListener
{

  final BradatecAuthenticatorActivity activity;

  OpenLinkOnClickListener(BradatecAuthenticatorActivity activity)
  {
    this.activity = activity;
  }

  @Override
  public void onClick(DialogInterface di, int i)
  {
    Intent openIntent = new Intent(Intent.ACTION_VIEW, activity.linkUri);
    try
    {
      activity.startActivity(openIntent);
    }
    catch (ActivityNotFoundException e)
    {
      // If no installed app can handle the primary URI, it retries once with the fallback URI; a
      // failure on that second attempt is not caught here and propagates to the caller.
      Intent browse = new Intent(Intent.ACTION_VIEW, activity.fallbackLinkUri);
      activity.startActivity(browse);
    }
  }
}
