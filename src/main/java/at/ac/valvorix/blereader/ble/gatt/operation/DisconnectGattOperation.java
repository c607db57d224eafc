/*
 * Operation that disconnects a GATT connection when performed. The constructor rejects a null
 * connection up front. It builds a log label from the connection's hash code once.
 */
package at.ac.valvorix.blereader.ble.gatt.operation;

import android.bluetooth.BluetoothGatt;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DisconnectGattOperation implements GattOperation {
    private static final Logger LOG = LoggerFactory.getLogger(DisconnectGattOperation.class);

    private final BluetoothGatt mGatt;
    private final String sRepresentation;

    public DisconnectGattOperation(BluetoothGatt gatt) {
        if (gatt == null)
            throw new IllegalArgumentException("Must provide a GATT connection");

        mGatt = gatt;
        sRepresentation = String.format("Disconnect from GATT %s", mGatt.hashCode());
    }

    @Override
    public void perform() {
        LOG.debug("perform: " + this);

        mGatt.disconnect();
    }

    @Override
    public String toString() {
        return sRepresentation;
    }

    @Override
    public boolean isCallbackOperation() {
        // False: this operation is not treated as waiting for an asynchronous reply from the
        // device after perform().
        return false;
    }
}
