/*
 * Parses a Record Access Control Point response and picks a parser by the op code in its first
 * byte. The outer constructor reads mValue after the base constructor has run. It then passes the
 * same characteristic to ResponseCode for op code 6 or to Count for op code 5, and any other op
 * code throws. The chosen parser is kept in mResult and returned by getValue. Each nested parser
 * checks the op code again and reads its number from a fixed offset.
 */
package at.ac.valvorix.blereader.ble.gatt;

import android.bluetooth.BluetoothGattCharacteristic;

import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import app.codec.HexUtil;

public class C_00002a52_0000_1000_8000_00805f9b34fb
        extends BaseAttribute
{

    public static final String READABLE = "RACP";
    public static final UUID   UUID     = java.util.UUID.fromString(
            "00002a52-0000-1000-8000-00805f9b34fb");
    private static final Logger LOG = LoggerFactory.getLogger(C_00002a52_0000_1000_8000_00805f9b34fb.class);
    /**
     * Holds the nested parser chosen by op code; it is set before the constructor returns, since
     * every other op code throws.
     */
    BaseAttribute mResult;


    private C_00002a52_0000_1000_8000_00805f9b34fb(final BluetoothGattCharacteristic characteristic)
    {
        super(characteristic, UUID);

        // The first byte holds the RACP op code of the response
        switch (mValue[0])
        {
            case ResponseCode.SUCCESSFUL_RESPONSE:
                LOG.debug("We've got a response code RACP response");
                // The nested parser gets a null UUID and reads the same characteristic again
                // through its own base constructor.
                mResult = new ResponseCode(characteristic, null);
                break;
            case Count.SUCCESSFUL_COUNT:
                LOG.debug("We've got a count RACP response");
                mResult = new Count(characteristic, null);
                break;
            default:
                // For example, a first byte of 1 lands here, and the message carries the whole
                // value in hex.
                throw new IllegalArgumentException(
                        "Unsupported RACP response: " + HexUtil.toHex(mValue));
        }
    }


    public static final class ResponseCode
            extends NumberAttribute
    {

        private static final byte SUCCESSFUL_RESPONSE = 6;


        private ResponseCode(final BluetoothGattCharacteristic characteristic, final UUID uuid)
        {
            super(characteristic, null);

            if (mValue[0] != SUCCESSFUL_RESPONSE)
            {
                throw new IllegalArgumentException(
                        "Not a successful response: " + HexUtil.toHex(mValue));
            }

            // Offset 3 is the fourth byte, which follows the op code, operator and request op
            // code; for example, bytes 06 00 01 01 give 1.
            mResult = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 3);
        }
    }


    public static final class Count
            extends NumberAttribute
    {

        private static final byte SUCCESSFUL_COUNT = 5;


        /**
         * Shows only the count, without the unit and timestamp that the inherited toString would
         * add.
         */
        @Override
        public String toString()
        {
            return mResult.toString();
        }


        private Count(final BluetoothGattCharacteristic characteristic, final UUID uuid)
        {
            super(characteristic, null);

            if (mValue[0] != SUCCESSFUL_COUNT)
            {
                throw new IllegalArgumentException(
                        "Not a successful count response: " + HexUtil.toHex(mValue));
            }

            // The record count is an unsigned little-endian 16-bit value at offset 2; for example,
            // bytes 05 00 0A 00 give 10.
            mResult = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 2);
        }
    }


    public static C_00002a52_0000_1000_8000_00805f9b34fb process(
            final BluetoothGattCharacteristic characteristic)
    {
        return new C_00002a52_0000_1000_8000_00805f9b34fb(characteristic);
    }


    public BaseAttribute getValue()
    {
        return mResult;
    }
}
