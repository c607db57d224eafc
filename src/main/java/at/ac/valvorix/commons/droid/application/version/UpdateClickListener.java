package at.ac.valvorix.commons.droid.application.version;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

/**
 * Positive button of the update dialog: opens the app's store page.
 */
class UpdateClickListener implements DialogInterface.OnClickListener {
    final VersionChecker.VersionCheckResultReceiver receiver;

    UpdateClickListener(VersionChecker.VersionCheckResultReceiver receiver) {
        this.receiver = receiver;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        receiver.mActivity.startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=" + receiver.mActivity.getPackageName())));
        dialog.dismiss();
    }
}
