/*
 * Handles a tap in the profile chooser dialog that ProfileFactoryResultReceiver shows. It launches
 * the chosen profile's activity through the receiver's MainActivity.
 */
package at.ac.valvorix.diabcare.gui;

import android.content.DialogInterface;
import android.content.Intent;

import at.ac.valvorix.commons.bradatec.observationprofile.ObservationProfile;

import java.util.List;

class ProfileChooserClickListener implements DialogInterface.OnClickListener {
  
  final ProfileFactoryResultReceiver owner;
  final List profiles;
  
  ProfileChooserClickListener(ProfileFactoryResultReceiver owner, List profiles) {
    this.owner = owner;
    this.profiles = profiles;
  }
  
  @Override
  public void onClick(DialogInterface dialogInterface, int i) {
    MainActivity.LOG.debug("Launching profile from chooser dialog: " + i);                
    
    // The tapped index maps straight into the list, because the dialog's adapter was built from
    // this same list in the same order. For example, tapping the second entry loads index 1.
    ObservationProfile profile = (ObservationProfile)profiles.get(i);                
    Intent intent = profile.getLaunchIntent(owner.activity);
    owner.activity.launchProfileActivity(intent, profile.getName());                                    
  }  
  
}
