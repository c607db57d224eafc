/*
 * Handles long presses on the observation log. Entries without a reference open a popup dialog,
 * and entries with one get an error toast. Inside the popup, each button is wired in one of two
 * ways: directly to an in-app activity named by its tag, or asynchronously through a profile
 * factory. In the profile case, ProfileLoadResultReceiver finishes the wiring once loading ends.
 * The fragment field supplies the activity context for every lookup.
 */
package at.ac.valvorix.diabcare.gui;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Toast;

import at.ac.valvorix.commons.droid.gui.GuiUtil;
import at.ac.valvorix.commons.bradatec.observationprofile.AbstractObservationProfile;
import at.ac.valvorix.commons.measurement.measurementhelpers.CustomProfileHelper;
import at.ac.valvorix.herzmobil2.R;
import app.device.profile.DeviceConfig;
import app.device.profile.DeviceProfile;

import java.util.Collection;
import java.util.Locale;

class ObservationListLongClickListener implements AdapterView.OnItemLongClickListener {
    final ObservationLogFragmentActivity.ObservationListFragment fragment;

    ObservationListLongClickListener(ObservationLogFragmentActivity.ObservationListFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Each button's tag string decides how it is bound. If no UI reference can be extracted, the
     * tag is treated as a fully qualified class name. Otherwise, it is looked up as a
     * device-profile tag.
     */
    private void bindUiReferenceButtons(AlertDialog dialog, Collection<Button> buttons, int tableId) {
        ObservationLogFragmentActivity.logger.debug("Got Buttons: " + buttons);
        for (Button button : buttons) {
            // Each button is first set to loading false. It is switched to true once its handler
            // is attached or its outcome is decided, here or in ProfileLoadResultReceiver.
            GuiUtil.setViewLoading(button, false);
            String caption = (String) button.getTag();
            // An empty or null reference sends the button down the class-name path.
            String ref = DeviceConfig.extractUiReference(caption);
            if (TextUtils.isEmpty(ref)) {
                // Looks like an internal application activity, try to look up
                // the class
                ObservationLogFragmentActivity.logger.debug("Looking for class: " + caption);
                try {
                    // Loading uses the activity's class loader. If the class is not found, the
                    // button keeps no listener and stays in the loading-false state.
                    Class klass = this.fragment.getActivity().getClassLoader()
                        .loadClass(caption);
                    ObservationLogFragmentActivity.logger.debug("Found class: " + klass);
                    final Intent intent = new Intent(this.fragment.getActivity(), klass);
                    // The target activity receives the log entry's measurement id under this extra
                    // key.
                    intent.putExtra("at.ac.valvorix.pocdroid.nfc2.msmt_id", tableId);
                    button.setOnClickListener(new IntentLaunchClickListener(this, dialog, intent));
                    GuiUtil.setViewLoading(button, true);
                } catch (ClassNotFoundException e) {
                    ObservationLogFragmentActivity.logger.error("Referencing class for button not found - ignoring");
                }
                // This skips the profile lookup, which applies only to real UI references.
                continue;
            }
            ObservationLogFragmentActivity.logger.debug("Handling ui ref " + ref);
            // look up the profiles referenced by the tag
            Collection profiles = DeviceConfig.getInstance()
                    .findProfilesForTag(caption);
            // Profiles are found by the full tag string, not by the extracted reference.
            if (!profiles.isEmpty()) {
                // Each button gets its own factory, so its receiver reads only the profiles it
                // requested.
                AbstractObservationProfile.ObservationProfileFactory factory = AbstractObservationProfile.ObservationProfileFactory.create(
                        this.fragment.getActivity());
                // collect the ids of all referenced profiles to load
                String[] ids = new String[profiles.size()];
                int n = 0;
                for (Object profile : profiles) {
                    DeviceProfile deviceProfile = (DeviceProfile) profile;
                    // Every matched profile is registered with its UI reference before the ids are
                    // collected for loading.
                    CustomProfileHelper.rememberUiReferenceForProfile(deviceProfile);
                    ids[n++] = deviceProfile.getId();
                }
                // Loading is asynchronous. Handler() binds to the calling thread's looper, here
                // the UI thread of the long-click callback, so the receiver can touch the button
                // directly.
                factory.retrieveProfiles(ids, new ProfileLoadResultReceiver(
                        this, new Handler(), button, factory,
                        profiles, dialog, tableId));
            } else {
                // With no matching profile, the button is marked settled, disabled and removed
                // from the layout, so it takes no space.
                ObservationLogFragmentActivity.logger.warn("No profile for ui ref found - disable launch button: " + ref);
                GuiUtil.setViewLoading(button, true);
                button.setEnabled(false);
                button.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returning true consumes the long press, so no ordinary click is handled for it as well.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        ObservationLogFragmentActivity.logger.debug("onItemLongClick: " + id);

        // The adapter must hold LogEntries items, or this cast fails.
        final ObservationLogFragmentActivity.LogEntries log = (ObservationLogFragmentActivity.LogEntries)parent.getItemAtPosition(position);
        // Referenced entries cannot open the data dialog. They only show the "not allowed" toast.
        if (!log.hasReference()) {
            ObservationLogFragmentActivity.logger.debug("Clicked on type: " + log.msmtType + " with id: " + log.msmtId);

            // Attempt to load our layout
            int layoutId = this.fragment.getActivity().getResources().getIdentifier(
                    "add_data_dlg_" + log.msmtType.toLowerCase(Locale.US),
                    "layout",
                    this.fragment.getActivity().getPackageName()
            );

            // getIdentifier returns 0 when no resource exists. For example, msmtType "Weight"
            // looks for add_data_dlg_weight, and falls back to add_data_dlg if that layout is
            // missing. Locale.US keeps the lowercasing independent of the device locale.
            if (layoutId <= 0) {
                ObservationLogFragmentActivity.logger.trace("No specialized layout for type found - using default");
                layoutId = R.layout.add_data_dlg;
            } else {
                ObservationLogFragmentActivity.logger.info("Found custom layout id: " + layoutId);
            }

            // The dialog is built but not shown yet, so the buttons can be bound with a reference
            // to it first.
            final AlertDialog.Builder builder = new AlertDialog.Builder(
                    this.fragment.getActivity(), R.style.Theme_popup_dialog);
            builder.setTitle(R.string.obs_log_referenced_obs);
            // Passing the parent supplies layout parameters, while false keeps the view out of the
            // list itself.
            final View layout = LayoutInflater.from(this.fragment.getActivity()).inflate(
                    layoutId, (ViewGroup) view.getParent(), false);
            builder.setView(layout);
            AlertDialog dialog = builder.create();

            // Binding happens before show, but profile-based buttons finish binding later, when
            // their receivers get RC_FINISH.
            bindUiReferenceButtons(dialog, GuiUtil.findButtons(layout), log.msmtId);

            // Allows to set background transparent to make it look like popup
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.show();
        } else {
            GuiUtil.ToastBuilder builder = GuiUtil.ToastBuilder.create(
                    this.fragment.getActivity(),
                    R.layout.nfc_interaction_toast
            );
            builder.setDuration(Toast.LENGTH_LONG);
            builder.setTextById(R.id.nfcInteractionToastText, R.string.obs_log_referenced_not_allowed);
            builder.setImageById(R.id.nfcInteractionToastImage, R.drawable.error_74x74);
            builder.show();
        }

        // The event is consumed in both branches.
        return true;
    }
}
