/*
 * Handles cancelling the enable-Bluetooth dialog. It logs a warning, runs the decline action when
 * it is not null, then records an analytics event.
 */
package app.bluetooth;

import android.content.DialogInterface;

import at.ac.valvorix.commons.droid.analytics.PiwikAnalytics;

/**
 * Runs the decline action when the enable-BT dialog is cancelled.
 */
final class DeclineListener implements DialogInterface.OnCancelListener {

    final Runnable declineAction;

    DeclineListener(Runnable declineAction) {
        this.declineAction = declineAction;
    }

    @Override
    public void onCancel(DialogInterface arg0) {
        BluetoothHelper.log.warn("Won't enable BT - will lead to connection issues");
        if (declineAction != null) {
            declineAction.run();
        }
        // The event is recorded even when no decline action was given.
        PiwikAnalytics.trackEvent("Bluetooth", "EnableBTDecline");
    }

}
