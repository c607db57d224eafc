/*
 * Receives Bluetooth discovery and bond broadcasts for BluetoothScannerDlg while it is resumed.
 * When a found device's name matches the dialog's pattern, the device is kept in foundDevice,
 * discovery stops and bonding starts. Once that same device reports BONDED, the dialog is
 * dismissed and the device is persisted. foundDevice also tells both the dialog and the restart
 * logic not to scan again.
 */
package at.ac.valvorix.commons.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

class ScanReceiver extends BroadcastReceiver {

    final BluetoothScannerDlg dialog;
    /**
     * Null until a matching device is found; after that it stays set for the life of this
     * receiver.
     */
    BluetoothDevice foundDevice;
    ScanReceiver(BluetoothScannerDlg dialog){
        this.dialog = dialog;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        BluetoothScannerDlg.LOG.debug("BT: "+intent.toUri(Intent.URI_INTENT_SCHEME));
        if(BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(intent.getAction())){
            BluetoothScannerDlg.LOG.debug("Scan started");
            dialog.discovering = true;

        }else if(BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(intent.getAction())){
            BluetoothScannerDlg.LOG.debug("Scan ended");
            // Starting a new scan after each finished one keeps discovery running until a matching
            // device is found.
            dialog.discovering = false;
            // restart discovery
            if(foundDevice == null){
                // Discovery stays off once a device has been found, so a new scan does not run
                // while that device is being bonded.
                dialog.adapter.startDiscovery();
            }

        } else if(BluetoothDevice.ACTION_FOUND.equals(intent.getAction())){
            final String name = intent.getStringExtra(BluetoothDevice.EXTRA_NAME);
            BluetoothScannerDlg.LOG.debug("Found device: "+name);
            // Matching uses the name carried in the broadcast, so a device without a name is never
            // taken.
            if(dialog.namePattern != null && name != null && dialog.namePattern.matcher(name).matches()){
                BluetoothScannerDlg.LOG.debug("We've found the desired device - dismissing DLG and persist device");
                foundDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    dialog.adapter.cancelDiscovery();
                    BluetoothScannerDlg.LOG.debug("Discovery cancelled");
                    // createBond is available only from API level 19; below that, no bond is
                    // started from here.
                    if (Build.VERSION.SDK_INT >= 19) {
                        BluetoothScannerDlg.LOG.debug("Creating bond for device");
                        foundDevice.createBond();
                    }else{
                        BluetoothScannerDlg.LOG.error("Cannot create bond within the app - won't be able to pair within the app");
                    }
            }
        }else if(BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(intent.getAction())){
            // Reacts only when the matching device found above reaches BONDED.
            if(foundDevice != null && foundDevice.equals(intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE))
                    && BluetoothDevice.BOND_BONDED == intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE)){
                // persistDevice sets reason 3, which onDismiss uses to show the found-device
                // toast.
                dialog.dismiss();
                dialog.persistDevice(foundDevice);
            }
        }
    }
}
