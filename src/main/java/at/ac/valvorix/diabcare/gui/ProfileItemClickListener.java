/*
 * Handles a tap on a profile entry shown in the profile load receiver's dialog. It starts editing
 * that profile for the receiver's measurement, then dismisses the dialog.
 */
package at.ac.valvorix.diabcare.gui;

import android.view.View;

import at.ac.valvorix.commons.bradatec.observationprofile.ObservationProfile;

class ProfileItemClickListener implements View.OnClickListener {
  
  final ProfileLoadResultReceiver owner;
  final ObservationProfile profile;
  
  ProfileItemClickListener(ProfileLoadResultReceiver owner, ObservationProfile profile) {
    this.owner = owner;
    this.profile = profile;
  }

  
  @Override
  public void onClick(final View v) {
    // The edit is started before the dialog is dismissed.
    owner.owner.fragment.startObservationEdit(profile, owner.measurementId);
    owner.dialog.dismiss();                 
  }
  
}
