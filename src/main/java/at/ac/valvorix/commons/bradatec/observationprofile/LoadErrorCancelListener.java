package at.ac.valvorix.commons.bradatec.observationprofile;

import static at.ac.valvorix.commons.bradatec.observationprofile.AbstractObservationProfile.LOG;

import android.content.DialogInterface;

import app.haptics.Haptics;

/**
 * Cancel button of the profile load error dialog: it vibrates, then closes the hosting activity.
 */
class LoadErrorCancelListener implements DialogInterface.OnClickListener {
    final AbstractObservationProfile.ProfileLoadErrorDialogFragment fragment;

    LoadErrorCancelListener (AbstractObservationProfile.ProfileLoadErrorDialogFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * This method will be invoked when a button in the dialog is clicked.
     *
     * @param dialog The dialog that received the click.
     * @param which  The button that was clicked or the position of the item clicked.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        LOG.debug("custom profile load error dlg cancelled");
        // Requires the fragment to still be attached, since getActivity() returns null once it is
        // detached.
        Haptics.getInstance(this.fragment.getActivity()).vibrateShort();
        this.fragment.getActivity().finish();
    }
}
