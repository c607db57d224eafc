/*
 * Listens for Bluetooth adapter state broadcasts. When the adapter reports STATE_ON, the receiver
 * unregisters itself from the activity and then runs the supplied runnable. The off, turning-off
 * and turning-on states are only logged.
 */
package at.ac.valvorix.diabcare.nfc2;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class BluetoothStateReceiver extends BroadcastReceiver {

    final NFCAwareActivity activity;
    final Runnable runnable;


    BluetoothStateReceiver(NFCAwareActivity activity, Runnable runnable) {
        super();
        this.activity = activity;
        this.runnable = runnable;
    }


    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();

        if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
            // A broadcast without the state extra yields ERROR, which matches no case and is
            // ignored.
            final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
                    BluetoothAdapter.ERROR);
            switch (state) {
                case BluetoothAdapter.STATE_OFF:
                    NFCAwareActivity.LOG.debug("Bluetooth off");
                    break;
                case BluetoothAdapter.STATE_TURNING_OFF:
                    NFCAwareActivity.LOG.debug("Turning Bluetooth off...");
                    break;
                case BluetoothAdapter.STATE_ON:
                    NFCAwareActivity.LOG.debug("Bluetooth on");
                    // Unregistering before the runnable runs means later ON broadcasts are no
                    // longer delivered, so the runnable runs at most once for each registration.
                    activity.unregisterReceiver(this);
                    NFCAwareActivity.LOG.debug("Running runnable");
                    runnable.run();
                    break;
                case BluetoothAdapter.STATE_TURNING_ON:
                    NFCAwareActivity.LOG.debug("Turning Bluetooth on...");
                    break;
            }
        }
    }
}
