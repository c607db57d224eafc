/*
 * Gets adapter state broadcasts once the dialog's OK handler registers it. It logs each transition
 * and runs the stored action on the first STATE_ON it sees.
 */
package app.bluetooth;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * React to the BT state change when initially enabling BT:
 * - Each state change is logged
 * - After BT is turned on -> unregister it, then run the enable action
 *
 */
final class BluetoothStateReceiver extends BroadcastReceiver {

    final Activity activity;
    final Runnable enableAction;

    BluetoothStateReceiver(Activity activity, Runnable enableAction) {
        super();
        this.activity = activity;
        this.enableAction = enableAction;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
            // A missing extra yields ERROR, which matches no case and so is ignored.
            final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
            switch (state) {
                case BluetoothAdapter.STATE_OFF:
                    BluetoothHelper.log.debug("Bluetooth off");
                    break;
                case BluetoothAdapter.STATE_TURNING_OFF:
                    BluetoothHelper.log.debug("Turning Bluetooth off...");
                    break;
                case BluetoothAdapter.STATE_ON:
                    BluetoothHelper.log.debug("Bluetooth on");
                    // It unregisters before running the action, so a later off-and-on cycle cannot
                    // run the action a second time. It uses the same activity that registered it.
                    activity.unregisterReceiver(BluetoothStateReceiver.this);
                    BluetoothHelper.log.debug("Running runnable");
                    enableAction.run();
                    break;
                case BluetoothAdapter.STATE_TURNING_ON:
                    BluetoothHelper.log.debug("Turning Bluetooth on...");
                    break;
            }
        }
    }

}
