package at.ac.valvorix.blereader.ble.gatt;

import android.bluetooth.BluetoothGattCharacteristic;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ByteArrayAttribute extends BaseAttribute {

    String mResult;

    private static final Logger LOG = LoggerFactory.getLogger(ByteArrayAttribute.class);

    protected ByteArrayAttribute(BluetoothGattCharacteristic characteristic, boolean preferAscii) {
        super(characteristic, null);

        byte[] value = characteristic.getValue();
        // Bytes are taken as text only when every one is printable ASCII (32..126); an empty value
        // also passes. Otherwise they go through app.codec.HexUtil.toHex, and both results are trimmed.
        if (preferAscii && isAscii(value)) {
            mResult = new String(characteristic.getValue()).trim();
        } else {
            mResult = app.codec.HexUtil.toHex(characteristic.getValue()).trim();
        }
        LOG.debug("Encoded byte array attribute: " + mResult);
    }

    private boolean isAscii(byte[] data) {
        for (byte b : data) {
            if (b < 32 || b > 126) {
                return false;
            }
        }
        return true;
    }

    public String getValue() {
        return mResult;
    }

    @Override
    public String toString() {
        return mResult;
    }
}
