package at.ac.valvorix.commons.account;

import android.widget.CompoundButton;

/**
 * Listener for changes of the EnableAppSecurity checkbox; schedules a warning
 * when it gets unchecked.
 */
class AppSecurityCheckedListener implements CompoundButton.OnCheckedChangeListener
{

// CREATORS/DESTRUCTORS
    AppSecurityCheckedListener(BradatecAuthenticatorActivity activity)
    {
        this.activity = activity;
    }



// FIELDS
    final BradatecAuthenticatorActivity activity;



// INTERFACES
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
    {
        BradatecAuthenticatorActivity.logger.debug("EnableAppSecurity checkbox changed");
        if(!isChecked){
            // Only unchecking schedules the warning; checking the box again shows nothing. The
            // runnable goes through the activity's dialog scheduler and is not shown directly.
            activity.dialogScheduler.showDialog(new EnableAppSecurityWarningRunnable(this));
        }
    }

}
