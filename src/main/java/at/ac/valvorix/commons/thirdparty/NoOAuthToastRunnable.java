/*
 * Runnable that shows a custom toast on the given activity, built from the nfc_interaction_toast
 * layout and carrying the manage_devices_no_oauth text. ActivityBoundTask posts it to that
 * activity's UI thread.
 */
package at.ac.valvorix.commons.thirdparty;

import android.app.Activity;

import at.ac.valvorix.commons.droid.gui.GuiUtil;
import at.ac.valvorix.herzmobil2.R;

class NoOAuthToastRunnable implements Runnable {

    final ActivityBoundTask owner;

    final Activity activity;


    NoOAuthToastRunnable(ActivityBoundTask owner, Activity activity) {
        this.owner = owner;
        this.activity = activity;
    }


    @Override
    public void run() {
        final GuiUtil.ToastBuilder toast = GuiUtil.ToastBuilder.create(this.activity, R.layout.nfc_interaction_toast);
        toast.setTextById(R.id.nfcInteractionToastText, R.string.manage_devices_no_oauth);
        toast.show();
    }
}
