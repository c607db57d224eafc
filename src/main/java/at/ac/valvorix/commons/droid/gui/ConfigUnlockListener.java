/*
 * Handles a long press on the about dialog's version text by resetting the dialog's click
 * counters. If the click sequence has set the unlocked flag, it also opens the configuration
 * preferences and locks again, so each unlock opens the configuration once.
 */
package at.ac.valvorix.commons.droid.gui;

import android.content.Intent;
import android.view.View;

import at.ac.valvorix.commons.droid.application.config.ApplicationConfigPreferences;

class ConfigUnlockListener implements View.OnLongClickListener {
    final GuiUtil.AboutDlg dialog;

    ConfigUnlockListener(GuiUtil.AboutDlg dialog) {
        this.dialog = dialog;
    }

    @Override
    public boolean onLongClick(View v) {
        // reset the click counters; open the configuration if it has been unlocked
        dialog.clicksLeft = 3;
        dialog.unlocksLeft = 1;

        if (dialog.unlocked) {
            final Intent prefs = new Intent(dialog.getActivity(), ApplicationConfigPreferences.class);
            dialog.startActivity(prefs);
            dialog.unlocked = false;
            return true;
        }

        // Returning false while locked leaves the long press unconsumed.
        return false;
    }
}
