/*
 * On a click, dismisses the dialog and then cancels the activity's pending auto-commit, whichever
 * button was pressed.
 */
package at.ac.valvorix.diabcare.nfc2;

import android.content.DialogInterface;

class RetryClickListener implements DialogInterface.OnClickListener {

    final NFCAwareActivity activity;


    RetryClickListener(NFCAwareActivity activity) {
        this.activity = activity;
    }


    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        dialog.dismiss();
        activity.cancelAutoCommit();
    }
}
