/*
 * Handles a tap that asks to choose among several matching profiles. It closes the receiver's
 * dialog and opens a list dialog of those profiles. A tap in that list goes to a
 * ProfileChooserDialogListener, which reads this object's profiles to find the chosen one.
 */
package at.ac.valvorix.diabcare.gui;

import android.app.AlertDialog;
import android.view.View;
import android.widget.ArrayAdapter;

import at.ac.valvorix.herzmobil2.R;

import java.util.List;

class ProfilePickerClickListener implements View.OnClickListener {
  
  final ProfileLoadResultReceiver owner;
  final List profiles;
  
  ProfilePickerClickListener(ProfileLoadResultReceiver owner, List profiles) {
    this.owner = owner;
    this.profiles = profiles;
  }
  
  
  @Override
  public void onClick(View view) {
    // The first dialog is dismissed before the chooser is built, so the two dialogs never show
    // together.
    owner.dialog.dismiss();                 
    ObservationLogFragmentActivity.logger.info("More than one profiles matches ui reference");
    new AlertDialog.Builder(owner.owner.fragment.getActivity())
        .setAdapter(new ArrayAdapter(owner.owner.fragment.getActivity(), android.R.layout.simple_list_item_1, profiles), new ProfileChooserDialogListener(this))
        .setTitle(R.string.profile_picker_title)
        .show();
  }
  
}
