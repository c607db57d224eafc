/*
 * Shows the warning dialog about disabled app security once the activity's dialog scheduler runs
 * it. The activity is reached through the owning checkbox listener, and a new dialog instance is
 * shown on every run.
 */
package at.ac.valvorix.commons.account;

/**
 * Runnable to show the warning about unchecking the EnableAppSecurity checkbox.
 */
class EnableAppSecurityWarningRunnable implements Runnable
{

// CREATORS/DESTRUCTORS
    EnableAppSecurityWarningRunnable(AppSecurityCheckedListener owner)
    {
        this.owner = owner;
    }



// FIELDS
    final AppSecurityCheckedListener owner;



// INTERFACES
    @Override
    public void run()
    {
        new BradatecAuthenticatorActivity.ConfirmNoAppSecurityWarningDlg().show(owner.activity.getFragmentManager(),
            BradatecAuthenticatorActivity.ConfirmNoAppSecurityWarningDlg.TAG);
    }



// ACCESS
    @Override
    public String toString()
    {
        // Appending Object's identity string lets log lines tell separate scheduled warnings
        // apart.
        return "EnableAppSecurity unchecked warning " + super.toString();
    }

}
