/*
 * Turns a GATT characteristic's raw bytes into a trimmed string, which both getValue and toString
 * return.
 */
package at.ac.valvorix.blereader.ble.gatt;

import android.bluetooth.BluetoothGattCharacteristic;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class StringAttribute extends BaseAttribute {

    private static final Logger LOG = LoggerFactory.getLogger(StringAttribute.class);

    String mResult;

    protected StringAttribute(BluetoothGattCharacteristic characteristic) {
        super(characteristic, null);

        // Bytes decode with the platform default charset; trim strips characters up to space at
        // both ends, so "AS80" followed by two NUL bytes becomes "AS80".
        mResult = new String(characteristic.getValue()).trim();

        LOG.debug("Created String attribute: " + mResult);
    }

    public String getValue() {
        return mResult;
    }

    @Override
    public String toString() {
        return mResult;
    }
}
