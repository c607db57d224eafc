package at.ac.valvorix.diabcare.nfc2;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.IntentFilter;

class EnableBluetoothListener implements DialogInterface.OnClickListener {


    final NFCAwareActivity activity;
    final BroadcastReceiver receiver;
    final BluetoothAdapter adapter;
    final Runnable failed;


    EnableBluetoothListener(NFCAwareActivity activity, BroadcastReceiver receiver, BluetoothAdapter adapter,
            Runnable failed) {
        this.activity = activity;
        this.receiver = receiver;
        this.adapter = adapter;
        this.failed = failed;
    }


    @Override
    public void onClick(DialogInterface dialog, int which) {
        final IntentFilter filter = new IntentFilter(
                BluetoothAdapter.ACTION_STATE_CHANGED);

        // Registering before enable() ensures the STATE_ON broadcast is not missed; the receiver
        // unregisters itself once Bluetooth is on.
        activity.registerReceiver(receiver, filter);
        // false means the enable request could not be started; the receiver is then unregistered
        // and the failure action (may be null) runs, as it does when the dialog is cancelled.
        boolean behaviour = adapter.enable();
        if (!behaviour) {
            activity.unregisterReceiver(receiver);
            if (failed != null) {
                failed.run();
            }
        }

        NFCAwareActivity.LOG.debug("Enabling adapter: " + behaviour);
    }
}
