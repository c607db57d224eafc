/*
 * Click handler that closes a dialog and then starts a prepared intent from the owning listener's
 * fragment's activity. Before launching, it copies the static authentication credentials into the
 * intent.
 */
package at.ac.valvorix.diabcare.gui;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;

import app.auth.ui.LocalAuthenticator;

class IntentLaunchClickListener implements View.OnClickListener {
  
  final ObservationListLongClickListener owner;
  final AlertDialog dialog;
  final Intent intent;
  
  IntentLaunchClickListener(ObservationListLongClickListener owner, AlertDialog dialog, Intent intent) {
    this.owner = owner;
    this.dialog = dialog;
    this.intent = intent;
  }
  
  @Override
  public void onClick(final View v) {
    dialog.dismiss();
    // The credentials are added at click time, so the launched activity gets the value held in the
    // static field at that moment.
    LocalAuthenticator.setCredentialsInIntent(intent, ObservationLogFragmentActivity.authCredentials);    
    owner.fragment.getActivity().startActivity(intent);      
  }  
  
}
