/*
 * Receives classic discovery broadcasts for one BleDeviceScanner and decides whether a found
 * device is the one wanted. A device is accepted if its address equals the target address or,
 * failing that, its name fully matches the scanner's pattern. The first accepted device is stored
 * in the scanner, the scan is stopped and the latch is released. When discovery finishes before
 * that happens, it is started again.
 */
package at.ac.valvorix.blereader.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class DiscoveryReceiver extends BroadcastReceiver {

    final BleDeviceScanner scanner;
    final BluetoothAdapter adapter;

    DiscoveryReceiver(BleDeviceScanner scanner, BluetoothAdapter adapter) {
        this.scanner = scanner;
        this.adapter = adapter;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        BleDeviceScanner.log.debug("onReceive: {}", intent.toUri(Intent.URI_INTENT_SCHEME));

        String action = intent.getAction();

        switch( action ){
            case BluetoothDevice.ACTION_FOUND:
                // Either extra may be absent. Only a null device skips the entry; the name extra
                // is used just for logging.
                BluetoothDevice device = intent.getParcelableExtra( BluetoothDevice.EXTRA_DEVICE );
                String name = intent.getStringExtra( BluetoothDevice.EXTRA_NAME );

                if( null != device ) {
                    BleDeviceScanner.log.debug("device: {} w/ name {} discovered", device, name);

                    // If targetAddress is null, equals returns false and only the name check can
                    // match.
                    if (device.getAddress().equals(scanner.targetAddress)) {
                        // Only the first match is kept, because the latch is released once and
                        // foundDevice is the result every get returns.
                        if (null == scanner.foundDevice) {
                            scanner.foundDevice = device;
                            BleDeviceScanner.log.debug("Device found for MAC - stopping scan");
                            scanner.stopScan();
                            scanner.foundLatch.countDown();
                        } else {
                            BleDeviceScanner.log.debug("Found device multiple times - ignoring");
                        }
                    } else if (null != scanner.namePattern && null != device.getName() && scanner.namePattern.matcher(device.getName()).matches()) {
                        if (null == scanner.foundDevice) {
                            scanner.foundDevice = device;
                            BleDeviceScanner.log.debug("Device found for name - stopping scan");
                            scanner.stopScan();
                            scanner.foundLatch.countDown();

                        } else {
                            BleDeviceScanner.log.debug("Found device multiple times - ignoring");
                        }
                    }
                }
                break;

            case BluetoothAdapter.ACTION_DISCOVERY_STARTED:
                BleDeviceScanner.log.info( "Started to discover device {} / {}", scanner.targetAddress, scanner.namePattern);
                break;

            case BluetoothAdapter.ACTION_DISCOVERY_FINISHED:
                BleDeviceScanner.log.debug( "Discovery finished - restarting" );
                // Restarting keeps the search going until a match or a cancel. StopScanTask
                // unregisters this receiver before cancelling discovery, so that final finish
                // event no longer reaches it.
                adapter.startDiscovery();
                break;
        }
    }
}
