/*
 * Receives results from an observation profile factory and turns the profile named by a pending
 * notification into a launch intent on the main screen's notification button. Codes 1 and 3 are
 * only logged, and other codes do nothing. Code 4 looks the profile up and adds the edit action,
 * content URI, extras and credentials to its intent. It then shows the button with click and
 * long-click listeners that both get this receiver and the intent; without a profile the button is
 * hidden.
 */
package at.ac.valvorix.diabcare.gui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import at.ac.valvorix.commons.bradatec.observationprofile.AbstractObservationProfile;
import at.ac.valvorix.commons.bradatec.observationprofile.ObservationProfile;
import at.ac.valvorix.commons.measurement.measurementhelpers.CustomProfileHelper;
import at.ac.valvorix.commons.notification.NotificationData;
import at.ac.valvorix.diabcare.nfc2.NFCAwareActivity;
import at.ac.valvorix.diabcare.provider.ObservationProfileContract;

class ProfileLoadReceiver extends 
                AbstractObservationProfile.ObservationProfileFactory.ObservationProfileFactoryResultReceiver {
    
    /**
     * Shared with the listeners created below; the long-click listener reads the activity
     * reference through it.
     */
    final MainActivity.ActivityCallbackHolder uiState;
    final String profileName;
    final AbstractObservationProfile.ObservationProfileFactory factory;
    final NotificationData notification;
    
    ProfileLoadReceiver(MainActivity.ActivityCallbackHolder uiState, Handler handler, String profileName,
            AbstractObservationProfile.ObservationProfileFactory factory,
                    NotificationData notification) {
        super(handler);
        this.uiState = uiState;
        this.profileName = profileName;
        this.factory = factory;
        this.notification = notification;
    }


    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        switch (resultCode) {
        case 1:
            MainActivity.LOG.debug("Got profile for pending notif");
            break;
        case 3:
            MainActivity.LOG.error("Couldn't load profile definition " + profileName + " for main UI button");
            break;
        case 4:
            MainActivity.LOG.debug("Finished all the work DL profiles");
            // The lookup key is notification.profile, not profileName, which appears only in the
            // error log.
            ObservationProfile profile = factory.getProfile(notification.profile);
            if (null != profile) {
                // The referenced activity is cast to Context here and to NFCAwareActivity below,
                // so it must be an NFCAwareActivity.
                Intent intent = profile.getLaunchIntent((Context) uiState.activityRef.get());
                // The UI reference is tied to the profile name only when one is set.
                if (null != uiState.uiReference) {
                    CustomProfileHelper.rememberUiReferenceForProfile(uiState.uiReference, profile.getName());
                }
                // Launches as an edit of the profile row; the profile name is encoded as a
                // single path segment of the content URI.
                intent.setAction(Intent.ACTION_EDIT);
                // appendPath encodes its argument, so a profile value of a/b ends the URI in
                // a%2Fb.
                intent.setData(
                        ObservationProfileContract.ProfileTable.CONTENT_URI.buildUpon()
                            .appendPath(notification.profile).build()
                        );
                // Extras use literal string keys, so any reader of this intent has to use exactly
                // the same strings.
                intent.putExtra("at.ac.valvorix.diabcare.gui.SinglePageQuestionairActivity.EXTRA_REASON",
                notification);
                intent.putExtra("at.ac.valvorix.diabcare.gui.SinglePageQuestionairActivity.EXTRA_META_UX",
                        "META_UX_MAIN_Q");
                ((NFCAwareActivity) uiState.activityRef.get()).setCredentialsInIntent(intent);
                
                // Both listeners hold the same intent object.
                uiState.notifButton.setVisibility(View.VISIBLE);
                uiState.notifButton.setOnClickListener(
                        new NotificationClickListener(this, intent));  
                uiState.notifButton.setOnLongClickListener(
                        new LaunchIntentLongClickListener(this, intent));
            } else {
                uiState.notifButton.setVisibility(View.GONE);
            }
            break;
        }
        
    }
 
}
