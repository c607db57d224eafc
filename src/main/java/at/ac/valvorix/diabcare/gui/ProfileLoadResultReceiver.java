/*
 * Receives progress codes while profiles referenced by a log-entry button load. On RC_FINISH it
 * decides what the button does, based on how many profiles the factory actually produced: none
 * disables it with a toast, one launches that profile, and several open a picker. The owner
 * listener provides the activity for toasts, and the dialog and profiles are kept for the click
 * handlers built here.
 */
package at.ac.valvorix.diabcare.gui;

import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Button;
import android.widget.Toast;

import at.ac.valvorix.commons.droid.gui.GuiUtil;
import at.ac.valvorix.commons.bradatec.observationprofile.AbstractObservationProfile;
import at.ac.valvorix.commons.bradatec.observationprofile.ObservationProfile;
import at.ac.valvorix.herzmobil2.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Results are delivered on the handler passed in, which the long-click listener creates on the UI
 * thread.
 */
class ProfileLoadResultReceiver extends AbstractObservationProfile.ObservationProfileFactory.ObservationProfileFactoryResultReceiver {
    final ObservationListLongClickListener owner;
    final Button button;
    final AbstractObservationProfile.ObservationProfileFactory factory;
    final Collection profiles;
    final AlertDialog dialog;
    final int measurementId;

    ProfileLoadResultReceiver(ObservationListLongClickListener owner, Handler handler, Button button, AbstractObservationProfile.ObservationProfileFactory factory, Collection profiles, AlertDialog dialog, int id) {
        super(handler);
        this.owner = owner;
        this.button = button;
        this.factory = factory;
        this.profiles = profiles;
        this.dialog = dialog;
        this.measurementId = id;
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        ObservationLogFragmentActivity.logger.debug("Received result retrieving a profile: " + resultCode);

        // RC_DOWNLOAD and RC_OK only log. RC_FINISH binds the button, RC_ERROR shows a toast, and
        // any other code is ignored.
        switch(resultCode) {
            case RC_DOWNLOAD:
                ObservationLogFragmentActivity.logger.debug("Currently downloading a profile ...");
                break;
            case RC_FINISH:
                ObservationLogFragmentActivity.logger.debug("Loading of all profiles finished");
                // The button is marked settled before any branch, so even the failure path leaves
                // it out of the loading state.
                GuiUtil.setViewLoading(this.button, true);
                ObservationLogFragmentActivity.logger.debug("Factory: " + this.factory);
                // The factory's profiles are copied into a list, so the count and the picker use a
                // stable snapshot.
                List found = new ArrayList(this.factory.getProfiles());

                // The count chooses the handler: 0 disables the button and shows a toast, more
                // than 1 installs a profile picker built with this receiver, and exactly 1 falls
                // through to the direct launch below.
                if(found.isEmpty()) {
                    ObservationLogFragmentActivity.logger.error("None of the referenced profiles could be loaded: " + this.profiles);
                    this.button.setEnabled(false);

                    final GuiUtil.ToastBuilder toast = GuiUtil.ToastBuilder.create(
                            this.owner.fragment.getActivity(), R.layout.nfc_interaction_toast);
                    toast.setDuration(Toast.LENGTH_LONG);
                    toast.setTextById(R.id.nfcInteractionToastText, R.string.custom_profile_not_available_toast);
                    toast.show();
                } else if(found.size() > 1) {
                    // handle multiple profile options
                    this.button.setOnClickListener(new ProfilePickerClickListener(this, found));
                } else {
                    // Exactly one profile was found here, so its iterator yields it directly.
                    ObservationLogFragmentActivity.logger.debug("Launching the one profile matching the ui reference");
                    try {
                        ObservationProfile profile = (ObservationProfile)found.iterator()
                            .next();
                        this.button.setOnClickListener(new ProfileItemClickListener(this, profile));
                    } catch (NoSuchElementException e) {
                        ObservationLogFragmentActivity.logger.error("We dind't even get one profile for the ui reference - disabling bt");
                        this.button.setEnabled(false);
                    }
                }
                break;
            case RC_OK:
                ObservationLogFragmentActivity.logger.debug("Loading of a profile completed successfully");
                break;
            // Each error code raises its own toast. The button's state is not changed in this
            // case.
            case RC_ERROR:
                // the profile could not be loaded
                final GuiUtil.ToastBuilder toast = GuiUtil.ToastBuilder.create(
                        this.owner.fragment.getActivity(), R.layout.nfc_interaction_toast);
                toast.setDuration(Toast.LENGTH_LONG);
                toast.setTextById(R.id.nfcInteractionToastText, R.string.custom_profile_not_available_toast);
                toast.show();

                break;
        }
    }
}
