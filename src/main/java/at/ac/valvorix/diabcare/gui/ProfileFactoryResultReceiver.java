/*
 * Reacts to progress reports from the observation profile factory for a view that references
 * profiles. Download and OK only log. An error shows a toast. Finish re-enables the view and acts
 * on how many profiles were loaded: none shows a toast, one launches that profile's activity, and
 * more than one opens a chooser dialog.
 */
package at.ac.valvorix.diabcare.gui;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import at.ac.valvorix.commons.droid.gui.GuiUtil;
import at.ac.valvorix.commons.bradatec.observationprofile.AbstractObservationProfile;
import at.ac.valvorix.commons.bradatec.observationprofile.ObservationProfile;
import at.ac.valvorix.herzmobil2.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

class ProfileFactoryResultReceiver extends AbstractObservationProfile.ObservationProfileFactory.ObservationProfileFactoryResultReceiver {

  final MainActivity activity;
  final View view;
  final AbstractObservationProfile.ObservationProfileFactory factory;
  final Collection collection;

  ProfileFactoryResultReceiver(MainActivity activity, Handler handler, View view,
      AbstractObservationProfile.ObservationProfileFactory factory, Collection collection) {
    super(handler);
    this.activity = activity;
    this.view = view;
    this.factory = factory;
    this.collection = collection;
  }

  @Override
  protected void onReceiveResult(int resultCode, Bundle resultData) {
    MainActivity.LOG.debug("Received result retrieving a profile: " + resultCode);

    // Result codes other than the four handled ones are ignored.
    switch (resultCode) {
      case RC_DOWNLOAD:
        MainActivity.LOG.debug("Currently downloading a profile ...");
        break;
      case RC_OK:
        MainActivity.LOG.debug("Loading of profile completed successfully - launching custom activity");
        break;
      case RC_ERROR:
        GuiUtil.ToastBuilder b = GuiUtil.ToastBuilder.create(this.activity.getApplicationContext(),
            R.layout.nfc_interaction_toast);
        b.setDuration(Toast.LENGTH_LONG);
        b.setTextById(R.id.nfcInteractionToastText,
            R.string.custom_profile_not_available_toast);
        b.show();
        break;
      case RC_FINISH:
        MainActivity.LOG.debug("Factory finished");

        GuiUtil.setViewLoading(view, true);
        // The view is enabled again whatever the outcome below, so the user can retry.
        view.setEnabled(true);

        MainActivity.LOG.debug("Factory: " + factory);

        // Copied into a List so the chooser can look up the tapped entry by position.
        List profileList = new ArrayList(factory.getProfiles());

        // An empty list means none of the referenced profiles loaded, so the same toast as the
        // error case is shown.
        if (profileList.isEmpty()) {
          MainActivity.LOG.error("None of the referenced profiles could be loaded: " + collection);
          b = GuiUtil.ToastBuilder.create(this.activity.getApplicationContext(),
              R.layout.nfc_interaction_toast);
          b.setDuration(Toast.LENGTH_LONG);
          b.setTextById(R.id.nfcInteractionToastText,
              R.string.custom_profile_not_available_toast);
          b.show();
        } else if (profileList.size() > 1) {
          MainActivity.LOG.debug("More than one profiles matches ui reference");
          // The dialog adapter and the click listener get the same list instance, so a tapped
          // position picks the matching profile. ArrayAdapter labels each row with the profile's
          // toString.
          new AlertDialog.Builder(activity).setAdapter(
              new ArrayAdapter(activity, android.R.layout.simple_list_item_1, profileList),
              new ProfileChooserClickListener(this, profileList))
              .setTitle(R.string.profile_picker_title).show();
        } else {
          MainActivity.LOG.debug("Launching the one profile matching the ui reference");
          // Exactly one profile is left at this point, so the first element is the only one.
          ObservationProfile profile = (ObservationProfile) profileList.iterator().next();
          Intent intent = profile.getLaunchIntent(activity);
          activity.launchProfileActivity(intent, profile.getName());
        }

        break;
    }
  }// onReceiveResult
}
