/*
 * Handles the nine-byte exact time value: the first eight bytes reuse C_00002a0a for parsing and
 * encoding, and byte 8 carries fractions of a second in 1/256 steps. encode appends the
 * milliseconds scaled to that unit, and getValue scales them back onto the calendar.
 */
package at.ac.valvorix.blereader.ble.gatt;

import android.bluetooth.BluetoothGattCharacteristic;

import java.nio.ByteBuffer;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class C_00002a0c_0000_1000_8000_00805f9b34fb extends BaseAttribute {

    public static final java.util.UUID UUID = java.util.UUID.fromString("00002a0c-0000-1000-8000-00805f9b34fb");
    public static final String READABLE = "Exact Time 256";
    private final static Logger LOG = LoggerFactory.getLogger(C_00002a0c_0000_1000_8000_00805f9b34fb.class);

    private final C_00002a0a_0000_1000_8000_00805f9b34fb mDayDateTime;
    private final int mFractions256;

    /**
     * Private constructor, created instances will be returned by default process method
     *
     * @param characteristic a presumably valid Bluetooth GATT Attribute object
     */
    private C_00002a0c_0000_1000_8000_00805f9b34fb(BluetoothGattCharacteristic characteristic) {
        super(characteristic, null);
        LOG.debug("Exact Time 256" + ": " + app.codec.HexUtil.toHex(characteristic.getValue()));
        mDayDateTime = C_00002a0a_0000_1000_8000_00805f9b34fb.process(characteristic);
        // Byte 8 is read as unsigned, so mFractions256 lies in 0..255.
        mFractions256 = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 8);
    }

    public static byte[] encode(GregorianCalendar gc) {
        ByteBuffer buffer = ByteBuffer.allocate(9);
        buffer.put(C_00002a0a_0000_1000_8000_00805f9b34fb.encode(gc));
        // Integer math truncates: 999 ms gives 999*256/1000 = 255, the highest value one byte
        // holds, and 500 ms gives 128.
        buffer.put(Integer.valueOf(gc.get(Calendar.MILLISECOND) * 256/1000).byteValue());
        return buffer.array();
    }
    public static C_00002a0c_0000_1000_8000_00805f9b34fb process(BluetoothGattCharacteristic characteristic) {
        return new C_00002a0c_0000_1000_8000_00805f9b34fb(characteristic);
    }

    public GregorianCalendar getValue() {
        GregorianCalendar dateTime = mDayDateTime.getValue();
        // The reverse scale also truncates: 128 gives 500 ms, while 255 gives 996 ms, so 999 ms
        // does not come back exactly.
        dateTime.set(Calendar.MILLISECOND, mFractions256 * 1000/256);
        return dateTime;
    }

    @Override
    public String toString() {
        return mDayDateTime.toString() + " " + mFractions256 + " 1/256s";
    }
}
