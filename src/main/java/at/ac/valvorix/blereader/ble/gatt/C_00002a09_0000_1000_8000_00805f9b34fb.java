/*
 * Decodes a single day-of-week byte into DAY_OF_WEEK by using the byte as the enum ordinal.
 * process takes the byte offset, which lets C_00002a0a read it at offset 7 after the date-time.
 */
package at.ac.valvorix.blereader.ble.gatt;

import android.bluetooth.BluetoothGattCharacteristic;

import java.util.UUID;

public class C_00002a09_0000_1000_8000_00805f9b34fb extends BaseAttribute {
    /**
     * Ordinal order matters: byte 0 is UNKNOWN, 1 is MONDAY and so on through 7 for SUNDAY.
     */
    public enum DAY_OF_WEEK {
        UNKNOWN,
        MONDAY,
        TUESDAY,
        WEDNESDAY,
        THURSDAY,
        FRIDAY,
        SATURDAY,
        SUNDAY
    }

    public static final UUID UUID = java.util.UUID.fromString("00002a09-0000-1000-8000-00805f9b34fb");
    public static final String READABLE = "Day Of Week";

    private DAY_OF_WEEK mDayOfWeek;

    private C_00002a09_0000_1000_8000_00805f9b34fb(BluetoothGattCharacteristic characteristic) {
        super(characteristic, null);
        mDayOfWeek = DAY_OF_WEEK.values()[characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0)];
    }

    public DAY_OF_WEEK getValue() {
        return mDayOfWeek;
    }

    private C_00002a09_0000_1000_8000_00805f9b34fb(BluetoothGattCharacteristic characteristic, int offset) {
        super(characteristic, null);
        // A byte above 7 has no constant, so values()[...] throws ArrayIndexOutOfBoundsException.
        mDayOfWeek = DAY_OF_WEEK.values()[characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, offset)];
    }

    public static C_00002a09_0000_1000_8000_00805f9b34fb process(BluetoothGattCharacteristic characteristic, int offset) {
        return new C_00002a09_0000_1000_8000_00805f9b34fb(characteristic, offset);
    }
}
