/*
 * Reacts to protection policy changes by adjusting the activity's app protection toggle; only the
 * mandatory app protection type has an effect, and every other type falls through to the empty
 * default branch.
 */
package at.ac.valvorix.commons.account;

import android.view.View;
import app.bradatec.config.BuildInfo;
import app.admin.ProtectionCallback;
import app.admin.ProtectionListener;

class PolicyChangeListener implements ProtectionListener
{
  final BradatecAuthenticatorActivity activity;

  PolicyChangeListener(BradatecAuthenticatorActivity activity)
  {
    this.activity = activity;


  }

  @Override
  public void onEnabled(ProtectionCallback.ProtectionType type)
  {
    BradatecAuthenticatorActivity.logger.debug("Disabling policy: " + type);
    switch (type)
    {
      // Makes the toggle usable and visible again.
      case ENABLE_MANDATORY_APP_PROTECTION:
        activity.appProtectionToggle.setEnabled(true);
        activity.appProtectionToggle.setVisibility(View.VISIBLE);
        break;

      default:
        break;
    }
  }

  @Override
  public void onDisabled(ProtectionCallback.ProtectionType type)
  {
    BradatecAuthenticatorActivity.logger.debug("Enabling policy: " + type);
    switch (type)
    {
      case ENABLE_MANDATORY_APP_PROTECTION:
        BradatecAuthenticatorActivity.logger.debug("Enable mandatory nfc id");
        // Forces the toggle on before any hiding, so even a hidden toggle still reads as checked.
        activity.appProtectionToggle.setChecked(true);
        // Only non-debuggable builds lock and hide the toggle; debuggable builds leave it visible
        // and enabled so protection can still be switched off there.
        if (!BuildInfo.debuggable)
        {
          activity.appProtectionToggle.setEnabled(false);
          activity.appProtectionToggle.setVisibility(View.GONE);
        }
        else
          BradatecAuthenticatorActivity.logger.warn("Keeping the option to disable additional app security since we are on a DEBUG build");
        break;

      default:
        break;
    }
  }

}
