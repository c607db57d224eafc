/*
 * Shows the unauthorized-account dialog fragment under the tag "UNAUTHORIZED_ACCOUNT_DLG", but
 * only when no fragment with that tag is attached. This keeps a second copy from appearing if the
 * task runs again.
 */
package at.ac.valvorix.diabcare.gui;

import android.app.DialogFragment;

import at.ac.valvorix.commons.account.GenericBradatecAccount;

class UnauthorizedAccountDialogRunnable implements Runnable {
    final MainActivity activity;

    UnauthorizedAccountDialogRunnable(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
            // The dialog is built on every run, before it is known whether it will be shown.
            final DialogFragment dialog = GenericBradatecAccount.newUnauthorizedAccountDialog();
            final android.app.FragmentTransaction ft = this.activity.getFragmentManager().beginTransaction();
            final android.app.Fragment previous = this.activity.getFragmentManager()
                .findFragmentByTag("UNAUTHORIZED_ACCOUNT_DLG");
            // An existing tagged fragment means the dialog is already up, so this run only logs
            // it.
            if (previous != null) {
                MainActivity.logger.debug("Previous: " + previous);
            } else {
                dialog.show(this.activity.getFragmentManager(), "UNAUTHORIZED_ACCOUNT_DLG");
            }
            ft.commit();
    }

    @Override
    public String toString() {
        return "unauthorized account dialog" + super.toString();
    }
}
