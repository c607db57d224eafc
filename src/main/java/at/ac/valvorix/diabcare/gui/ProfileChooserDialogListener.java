/*
 * Handles a tap in the profile chooser opened by ProfilePickerClickListener. It starts editing the
 * chosen profile for that picker's measurement, using the fragment reached through the owner
 * chain.
 */
package at.ac.valvorix.diabcare.gui;

import android.content.DialogInterface;

import at.ac.valvorix.commons.bradatec.observationprofile.ObservationProfile;

class ProfileChooserDialogListener implements DialogInterface.OnClickListener {

  final ProfilePickerClickListener owner;

  ProfileChooserDialogListener(ProfilePickerClickListener owner) {
    this.owner = owner;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    ObservationLogFragmentActivity.logger.debug("Launching profile from chooser dialog: " + which);
    // The index is valid for the picker's profile list because the dialog's adapter was built from
    // that list.
    ObservationProfile profile = (ObservationProfile) owner.profiles.get(which);
    owner.owner.owner.fragment.startObservationEdit(profile, owner.owner.measurementId);
  }

}
