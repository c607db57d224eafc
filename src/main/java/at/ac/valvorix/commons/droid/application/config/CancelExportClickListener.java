/*
 * Handles the cancel button of the export dialog: it gives a short vibration, logs the
 * cancellation and exports nothing, while the AlertDialog button itself closes the dialog.
 */
package at.ac.valvorix.commons.droid.application.config;

import static at.ac.valvorix.commons.droid.application.config.ApplicationConfigPreferences.logger;

import android.content.DialogInterface;

import app.haptics.Haptics;

class CancelExportClickListener implements DialogInterface.OnClickListener {
    final ApplicationConfigPreferences.ExportDbDialogFragment fragment;

    CancelExportClickListener(ApplicationConfigPreferences.ExportDbDialogFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        final Haptics h = Haptics.getInstance(fragment.getActivity());
        h.vibrateShort();
        logger.debug("cancelled data export");
    }
}
