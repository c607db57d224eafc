/*
 * Checks the clock offset measured by the SNTP task. It logs when no offset is available and asks
 * the dialog helper to show a warning when the absolute offset exceeds the configured minimum
 * warning level. Only one warning is kept on screen, by looking it up under the tag
 * SntpWarningRunnable adds it with.
 */
package at.ac.valvorix.diabcare.gui;

import android.app.Fragment;

import at.ac.valvorix.commons.droid.application.config.ApplicationConfigPreferences;
import at.ac.valvorix.commons.droid.sntp.SntpOffset;
import at.ac.valvorix.commons.droid.sntp.SntpOffsetTask;
import at.ac.valvorix.commons.droid.sntp.gui.SntpOffsetWarning;

class SntpOffsetListener implements SntpOffsetTask.OffsetCallback {
    final MainActivity activity;

    SntpOffsetListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onOffset(SntpOffset offset) {
        MainActivity.logger.debug("Received SntpOffset: " + offset);
        // UNAVAILABLE is a shared instance compared by identity, not by value. A null offset
        // matches neither branch and is ignored.
        if (SntpOffset.UNAVAILABLE == offset) {
            MainActivity.logger.warn("No SNTP offset available");
        } else if (null != offset && offset.getAbsoluteOffset() > ApplicationConfigPreferences.getSntpMinOffsetWarningLevel()) {
            // Show SNTP warning dialog
            Fragment previous = this.activity.getFragmentManager()
                .findFragmentByTag(SntpOffsetWarning.class.getSimpleName());
            // The warning appears only when the offset is strictly greater than the threshold and
            // no fragment with that tag exists. An offset equal to the threshold shows nothing.
            if (null == previous) {
                this.activity.dialogHelper.showDialog(new SntpWarningRunnable(this));
            } else {
                MainActivity.logger.info("SNTPWarning is already visible");
            }
        }
    }
}
