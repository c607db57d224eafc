/*
 * Handles the OK button of the database export dialog by vibrating, closing the dialog and running
 * the fragment's exporter. Database dumps happen only in debuggable builds; the log zip is written
 * in every build.
 */
package at.ac.valvorix.commons.droid.application.config;

import static at.ac.valvorix.commons.droid.application.config.ApplicationConfigPreferences.logger;

import android.content.DialogInterface;

import app.bradatec.config.BuildInfo;
import app.haptics.Haptics;

class ConfirmExportClickListener implements DialogInterface.OnClickListener {

    final ApplicationConfigPreferences.ExportDbDialogFragment fragment;

    ConfirmExportClickListener(ApplicationConfigPreferences.ExportDbDialogFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(final DialogInterface dialog, int which) {
        final Haptics h = Haptics.getInstance(fragment.getActivity());
        h.vibrateShort();
        dialog.dismiss();
        logger.debug("exporting data");

        if (BuildInfo.debuggable) {
            fragment.exporter.dumpDatabases(fragment.getActivity());
        }
        fragment.exporter.dumpLogZip(fragment.getActivity());
    }
}
