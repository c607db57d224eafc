/*
 * Dialog click handler that, for any button, asks the activity's profile factory for the profile
 * with the activity's profileId, with the result going to a new ProfileResultReceiver of that
 * activity.
 */
package at.ac.valvorix.diabcare.gui;

import android.content.DialogInterface;

class DialogButtonListener implements DialogInterface.OnClickListener {

    final RevertClickListener owner;
    DialogButtonListener(RevertClickListener owner) {
        this.owner = owner;
    }
    
    @Override
    public void onClick(DialogInterface dialog, int which) {
        owner.activity.profileFactory.retrieveProfiles(
                new String[] { owner.activity.profileId },
                owner.activity.new ProfileResultReceiver());
    }
}
