/*
 * When the user cancels the Play services recovery dialog, this listener restarts the security
 * provider update workflow from the beginning.
 */
package app.crypto;

import android.content.DialogInterface;

/**
 * Listen if the user cancels the recovery dialog from play services.<br>
 *
 */
class ProviderRecoveryCancelListener implements DialogInterface.OnCancelListener {
  /**
   * Holds the callback that showed the dialog, so that callback's weak activity reference can be
   * reused.
   */
  final SecurityProviderUpdater.ProviderInstallCallback installListener;

  ProviderRecoveryCancelListener(SecurityProviderUpdater.ProviderInstallCallback installListener) {
    this.installListener = installListener;
  }

  @Override
  public void onCancel(DialogInterface dialogInterface) {
    SecurityProviderUpdater.ProviderInstallCallback.LOG.warn("User cancelled the Play services recovery dialog - will try again starting the workflow again");
    // Builds a new updater for the same activity, which may be null if it was already collected,
    // and starts installation again.
    SecurityProviderUpdater.create(installListener.activityRef.get()).installProvider();
  }
}
