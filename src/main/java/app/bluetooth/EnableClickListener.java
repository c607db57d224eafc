/*
 * Handles the enable-Bluetooth dialog's OK button. It registers the given receiver for adapter
 * state changes, asks the adapter to turn on, then records an analytics event.
 */
package app.bluetooth;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.IntentFilter;

import at.ac.valvorix.commons.droid.analytics.PiwikAnalytics;

final class EnableClickListener implements DialogInterface.OnClickListener {

    final BroadcastReceiver receiver;
    final BluetoothAdapter adapter;
    final Activity activity;

    EnableClickListener(Activity activity, BroadcastReceiver intentReceiver,
                        BluetoothAdapter adapter) {
        this.activity = activity;
        this.receiver = intentReceiver;
        this.adapter = adapter;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        // Registering before enable() means the STATE_ON broadcast that follows cannot be missed.
        activity.registerReceiver(receiver, filter);
        boolean enabled = adapter.enable();
        if (!enabled) {
            // If enable() returns false, the receiver is removed here, because only its STATE_ON
            // branch would otherwise unregister it.
            activity.unregisterReceiver(receiver);
        }
        BluetoothHelper.log.debug("Enabling adapter: " + enabled);
        PiwikAnalytics.trackEvent("Bluetooth", "EnableBTConfirm");
    }
}
