package app.bluetooth;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.text.TextUtils;

import app.resources.DrawableRes;
import app.resources.StringIds;

import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BluetoothHelper {

    static final Logger log =
            LoggerFactory.getLogger(BluetoothHelper.class);

    /**
     * Enables Bluetooth and displays a hint dialog if it is disabled:
     * - If OK is clicked:            enable the adapter, then run the enableAction once BT is on
     * - If the dialog is cancelled:  run the declineAction
     * If Bluetooth is already enabled, the enableAction is run directly.
     * 
     * @param activity
     *            The activity instance, used to show the dialog and register the state receiver
     * @param enableAction
     *            The action to run if Bluetooth enabling completes
     * @param declineAction
     *            The action to run if the dialog was cancelled
     */
    public static void enableBluetooth(final Activity activity, final Runnable enableAction,
            Runnable declineAction) {

        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Without an adapter, neither enableAction nor declineAction runs.
        if (mBluetoothAdapter == null) {
            // no BT:
            log.error("Device has no BT");
        } else if (!mBluetoothAdapter.isEnabled()) {
            log.warn("Bt not enabled - showing DLG");
            // Created here but registered only when OK is clicked, so a cancelled dialog leaves
            // nothing registered.
            BluetoothStateReceiver receiver = new BluetoothStateReceiver(activity, enableAction);
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder
                    .setIcon(DrawableRes.bluetooth)
                    .setMessage(StringIds.ble_bt_enable_hint_dlg_msg)
                    .setTitle(StringIds.ble_bt_enable_hint_dlg_title)
                    .setPositiveButton(android.R.string.ok,
                            new EnableClickListener(activity, receiver, mBluetoothAdapter))
                    .setOnCancelListener(new DeclineListener(declineAction));

            // Callers may be on any thread. runOnUiThread runs the task immediately if already on
            // the UI thread.
            activity.runOnUiThread(new ShowDialogTask(builder));
        } else {
            log.info("Bt is enabled");
            // Runs synchronously on the caller's thread. Here enableAction must be non-null.
            enableAction.run();
        }

    }

    /**
     * Removes bonding information for a device by calling its hidden removeBond method via reflection
     *
     * @param device
     *            The device to remove the bond to
     */
    public static void removeBond(BluetoothDevice device) {
        log.debug("Removing bond to device " + device);
        if (device != null) {
            try {
                // A null parameter array looks up the no-argument removeBond. Any reflection
                // failure is logged and swallowed.
                Method remove = device.getClass().getMethod("removeBond", (Class[]) null);
                Object resValue = remove.invoke(device, (Object[]) null);
                log.debug("Result:  " + resValue);
            } catch (Exception e) {
                log.error("Couldn't remove bond to device: " + e.getMessage());
            }
        } else {
            log.warn("No device to remove bond to");
        }
    }

    /**
     * Returns the bonded bluetooth device that has a matching MAC address
     *
     * @param address
     *            Address
     * @return device
     *         The bluetooth device that matches the given address or null
     */
    public static BluetoothDevice findBondedDevice(String address) {
        log.debug("getBondedDeviceFor: " + address);
        BluetoothDevice device = null;

        // A null or empty address returns null without touching the adapter.
        if (!TextUtils.isEmpty(address)) {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (adapter != null) {
                Set<BluetoothDevice> bondedDevices = adapter.getBondedDevices();
                // The loop stops at the first match. The comparison ignores case, so "aa:bb"
                // matches "AA:BB".
                for (Iterator<BluetoothDevice> d = bondedDevices.iterator(); d.hasNext()
                        && (device == null);) {
                    BluetoothDevice currentDevice = d.next();
                    if (currentDevice.getAddress().compareToIgnoreCase(address) == 0) {
                        device = currentDevice;
                    }
                }
            } else {
                log.warn("No BT adapter - no bonded devices");
            }
        }
        return device;
    }

}
