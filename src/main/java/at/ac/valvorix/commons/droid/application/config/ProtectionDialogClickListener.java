/*
 * Checks the password typed into the protection dialog when its positive button is pressed. A
 * password the OtpBouncer accepts shows a success toast and leaves the settings screen open;
 * anything else, including a missing input field, shows a failure toast and finishes the activity.
 */
package at.ac.valvorix.commons.droid.application.config;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Toast;

import app.resources.IdRes;
import app.resources.StringIds;
import at.ac.valvorix.commons.droid.analytics.PiwikAnalytics;
import at.ac.valvorix.commons.droid.util.OtpBouncer;

class ProtectionDialogClickListener implements DialogInterface.OnClickListener {

    final ApplicationConfigPreferences owner;

    final AlertDialog dialog;

    final OtpBouncer protectionChecker;

    final Activity activity;

    ProtectionDialogClickListener(ApplicationConfigPreferences owner, AlertDialog dialog,
                                  OtpBouncer protectionChecker, Activity activity) {
        this.owner = owner;
        this.dialog = dialog;
        this.protectionChecker = protectionChecker;
        this.activity = activity;
    }

    public void onClick(DialogInterface dialog, int whichButton) {
        // Reads the field from the stored dialog rather than the callback argument; here both
        // refer to the same dialog.
        EditText userInput = (EditText) this.dialog.findViewById(IdRes.protection_pw);
        if (userInput != null && protectionChecker.isAllowed(userInput.getText().toString())) {
            PiwikAnalytics.trackEvent("Protection Dialog", "protection dlg allow");
            Toast.makeText(activity, activity.getResources().getString(StringIds.protection_auth_ok),
                           Toast.LENGTH_LONG).show();
        } else {
            PiwikAnalytics.trackEvent("Protection Dialog", "protection dlg block");
            Toast.makeText(activity,
                           activity.getResources().getString(StringIds.protection_auth_failed),
                           Toast.LENGTH_LONG).show();
            // Finishing the activity is what enforces the protection: the settings stay closed
            // after a wrong password.
            activity.finish();
        }
    }
}
