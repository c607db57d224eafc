/*
 * Closes a NotificationHelper alert dialog when one of its buttons is pressed, after a short
 * haptic vibration through the fragment's activity.
 */
package at.ac.valvorix.commons.gui;

import android.content.DialogInterface;

import app.haptics.Haptics;

class AlertDismissListener implements DialogInterface.OnClickListener {
    final NotificationHelper.AlertDialogFragment fragment;
    AlertDismissListener(NotificationHelper.AlertDialogFragment fragment) {
        this.fragment = fragment;
    }

    public void onClick(DialogInterface dialog, int whichButton) {
        Haptics.getInstance(fragment.getActivity()).vibrateShort();
        dialog.dismiss();
    }
}
