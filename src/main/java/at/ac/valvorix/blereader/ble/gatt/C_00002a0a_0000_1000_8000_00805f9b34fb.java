/*
 * Handles the eight-byte day-date-time value: the constructor parses bytes 0-6 through C_00002a08
 * and byte 7 through C_00002a09, both from the same characteristic. encode writes the C_00002a08
 * bytes and appends a weekday byte converted by gregorian2dayOfWeek, while getValue converts the
 * other way. C_00002a0c builds on both methods for its nine-byte value.
 */
package at.ac.valvorix.blereader.ble.gatt;

import android.bluetooth.BluetoothGattCharacteristic;

import java.nio.ByteBuffer;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Read: Day Date Time
 */

public class C_00002a0a_0000_1000_8000_00805f9b34fb extends BaseAttribute {

    public static final java.util.UUID UUID = java.util.UUID.fromString("00002a0a-0000-1000-8000-00805f9b34fb");
    public static final String READABLE = "Day Date Time";
    private final static Logger LOG = LoggerFactory.getLogger(C_00002a0a_0000_1000_8000_00805f9b34fb.class);

    private final C_00002a08_0000_1000_8000_00805f9b34fb mDateTime;
    private final C_00002a09_0000_1000_8000_00805f9b34fb mDayOfWeek;

    private C_00002a0a_0000_1000_8000_00805f9b34fb(BluetoothGattCharacteristic characteristic) {
        super(characteristic, null);
        // mValue is already set by the super call, so this logs the raw bytes.
        LOG.debug(READABLE + ": " + app.codec.HexUtil.toHex(mValue));
        mDateTime = C_00002a08_0000_1000_8000_00805f9b34fb.process(characteristic);
        mDayOfWeek = C_00002a09_0000_1000_8000_00805f9b34fb.process(characteristic, 7);
    }

    /**
     * Encodes the date time followed by a single day of week byte.
     */
    public static byte[] encode(GregorianCalendar gc) {
        // Eight bytes: seven from C_00002a08.encode, then the weekday, so the buffer ends exactly
        // full.
        ByteBuffer buffer = ByteBuffer.allocate(8);
        byte[] bytes = C_00002a08_0000_1000_8000_00805f9b34fb.encode(gc);
        buffer.put(bytes);
        // Add day of week
        buffer.put(Integer.valueOf(gregorian2dayOfWeek(gc.get(Calendar.DAY_OF_WEEK))).byteValue());
        return buffer.array();
    }

    /**
     * Calendar numbers SUNDAY as 1 through SATURDAY as 7, while the wire ordinals run MONDAY 1
     * through SUNDAY 7; e.g. Calendar.SUNDAY (1) becomes 7 and Calendar.MONDAY (2) becomes 1. Any
     * other input yields 0, the UNKNOWN ordinal.
     */
    private static int gregorian2dayOfWeek(int day) {
        switch (day) {
            case Calendar.MONDAY:
                return C_00002a09_0000_1000_8000_00805f9b34fb.DAY_OF_WEEK.MONDAY.ordinal();
            case Calendar.TUESDAY:
                return C_00002a09_0000_1000_8000_00805f9b34fb.DAY_OF_WEEK.TUESDAY.ordinal();
            case Calendar.WEDNESDAY:
                return C_00002a09_0000_1000_8000_00805f9b34fb.DAY_OF_WEEK.WEDNESDAY.ordinal();
            case Calendar.THURSDAY:
                return C_00002a09_0000_1000_8000_00805f9b34fb.DAY_OF_WEEK.THURSDAY.ordinal();
            case Calendar.FRIDAY:
                return C_00002a09_0000_1000_8000_00805f9b34fb.DAY_OF_WEEK.FRIDAY.ordinal();
            case Calendar.SATURDAY:
                return C_00002a09_0000_1000_8000_00805f9b34fb.DAY_OF_WEEK.SATURDAY.ordinal();
            case Calendar.SUNDAY:
                return C_00002a09_0000_1000_8000_00805f9b34fb.DAY_OF_WEEK.SUNDAY.ordinal();
        }
        return C_00002a09_0000_1000_8000_00805f9b34fb.DAY_OF_WEEK.UNKNOWN.ordinal();
    }

    public static C_00002a0a_0000_1000_8000_00805f9b34fb process(BluetoothGattCharacteristic characteristic) {
        return new C_00002a0a_0000_1000_8000_00805f9b34fb(characteristic);
    }

    public GregorianCalendar getValue() {
        // mDateTime.getValue returns a copy, so setting DAY_OF_WEEK here leaves the parsed value
        // untouched. UNKNOWN matches no case and the date stays as parsed; otherwise the weekday
        // becomes the most recently set field, so a byte that disagrees with the date moves the
        // day the calendar reports within that week.
        GregorianCalendar dateTime = mDateTime.getValue();
        switch (mDayOfWeek.getValue()) {
            case SUNDAY:    dateTime.set(Calendar.DAY_OF_WEEK, 1); break;
            case MONDAY:    dateTime.set(Calendar.DAY_OF_WEEK, 2); break;
            case TUESDAY:   dateTime.set(Calendar.DAY_OF_WEEK, 3); break;
            case WEDNESDAY: dateTime.set(Calendar.DAY_OF_WEEK, 4); break;
            case THURSDAY:  dateTime.set(Calendar.DAY_OF_WEEK, 5); break;
            case FRIDAY:    dateTime.set(Calendar.DAY_OF_WEEK, 6); break;
            case SATURDAY:  dateTime.set(Calendar.DAY_OF_WEEK, 7); break;
        }
        return dateTime;
    }

    @Override
    public String toString() {
        return mDateTime.toString() + " " + mDayOfWeek.toString();
    }
}
