/*
 * Unchecked exception raised when a GATT request cannot be started. It keeps the connection it
 * concerns, reachable through getGatt().
 */
package at.ac.valvorix.blereader.ble.gatt.operation;

import android.bluetooth.BluetoothGatt;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GattOperationException extends RuntimeException {
    private final static Logger LOG = LoggerFactory.getLogger(GattOperationException.class);

    private final BluetoothGatt mGatt;

    public GattOperationException(BluetoothGatt gatt, String msg) {
        super(msg);
        mGatt = gatt;
    }

    public BluetoothGatt getGatt() {
        return mGatt;
    }
}
