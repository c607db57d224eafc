/*
 * Base for decoded GATT characteristic values: the constructor rejects a missing characteristic
 * or, when an expected UUID is given, a mismatched one, then keeps the UUID and raw value for
 * subclasses. Static helpers decode a seven-byte date-time at any offset, read byte 0 as flags and
 * split a byte into two nibbles. Subclasses call the constructor and then parse their own fields.
 */
package at.ac.valvorix.blereader.ble.gatt;

import android.bluetooth.BluetoothGattCharacteristic;

import at.ac.valvorix.blereader.ble.util.BitString2;

import java.util.GregorianCalendar;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseAttribute {

    protected final UUID mUuid;
    protected final byte[] mValue;
    private static final Logger LOG = LoggerFactory.getLogger(BaseAttribute.class);

    /**
     * @param characteristic a presumably valid Bluetooth GATT Attribute object
     * @param expectedUuid   the UUID the characteristic must have, or null to accept any
     */
    protected BaseAttribute(BluetoothGattCharacteristic characteristic, UUID expectedUuid) {
        // Both checks throw IllegalArgumentException before any field is set; a null expectedUuid
        // skips the UUID check.
        if (characteristic == null) {
            throw new IllegalArgumentException("Must provide a valid characteristic");
        } else if ((expectedUuid != null) && !characteristic.getUuid().equals(expectedUuid)) {
            throw new IllegalArgumentException("Provided characteristic: " + characteristic.getUuid() + " is not the expected " + expectedUuid);
        }
        mValue = characteristic.getValue();
        mUuid = characteristic.getUuid();
    }

    protected static GregorianCalendar getDateTime(BluetoothGattCharacteristic characteristic, int offset) {
        LOG.debug("Get DateTime @ offset " + offset);
        int year = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, offset);
        // Reads bytes offset through offset+6: from offset 0 the year takes bytes 0-1, month byte
        // 2, day 3, hours 4, minutes 5 and seconds 6.
        int month = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, offset += 2);
        int dayOfMonth = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, ++offset);
        int hours = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, ++offset);
        int minutes = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, ++offset);
        int seconds = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, ++offset);
        // The wire month runs 1..12 but GregorianCalendar counts months from 0.
        return new GregorianCalendar(year, month - 1, dayOfMonth, hours, minutes, seconds);
    }

    public static BitString2 getFlags(BluetoothGattCharacteristic characteristic) {
        // BitString2.of puts this byte under a zero high byte, so the flags hold 0..255.
        return BitString2.of(characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0));
    }

    public static Nibble getNibble(int value) {
        return new Nibble(value);
    }

    public UUID getUUID() {
        return mUuid;
    }

    protected boolean isValid() {
        return true;
    }

    /**
     * Splits the low eight bits of v: for 0xA3 getHigh gives 10, getLow gives 3 and toString gives
     * "10|3".
     */
    public static class Nibble {
        private final int v;

        public Nibble(final int v) {
            this.v = v;
        }

        /**
         * @return the highest nibble interpreted as an unsigned INT in [0..15]
         */
        public int getHigh() {
            return (v & 0xF0) >> 4;
        }

        /**
         * @return the lowest nibble interpreted as an unsigned INT in [0..15]
         */
        public int getLow() {
            return v & 0xF;
        }

        @Override
        public String toString() {
            return getHigh() + "|" + getLow();
        }
    }
}
