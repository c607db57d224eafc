/*
 * Reads and writes the seven-byte date-time value. process builds an instance whose constructor
 * decodes the characteristic from offset 0 via BaseAttribute.getDateTime, and encode turns a
 * GregorianCalendar back into the same layout. C_00002a0a and C_00002a0c reuse both halves for
 * their longer values.
 */
package at.ac.valvorix.blereader.ble.gatt;

import android.bluetooth.BluetoothGattCharacteristic;
import android.text.format.Time;

import java.nio.ByteBuffer;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Date Time characteristic
 */
public class C_00002a08_0000_1000_8000_00805f9b34fb extends BaseAttribute {

    public static final java.util.UUID UUID = java.util.UUID.fromString("00002a08-0000-1000-8000-00805f9b34fb");
    public static final String READABLE = "Date Time";
    private static final Logger LOG = LoggerFactory.getLogger(C_00002a08_0000_1000_8000_00805f9b34fb.class);

    private final GregorianCalendar mDateTime;

    private C_00002a08_0000_1000_8000_00805f9b34fb(BluetoothGattCharacteristic characteristic) {
        // No expected UUID is given, so any characteristic is accepted, which lets the longer time
        // values be parsed through this class.
        super(characteristic, null);
        mDateTime = getDateTime(characteristic, 0);
    }

    public static byte[] encode(GregorianCalendar time) {
        // The Time object serves only the debug log line.
        android.text.format.Time t = new android.text.format.Time();
        t.set(time.getTimeInMillis());
        LOG.debug("Time: " + t.format3339(false));

        ByteBuffer buffer = ByteBuffer.allocate(7);

        int year = time.get(Calendar.YEAR);
        // Calendar.MONTH starts at 0, so +1 gives the 1..12 the decoder expects before it
        // subtracts 1 again.
        int month = time.get(Calendar.MONTH) + 1;
        int day = time.get(Calendar.DAY_OF_MONTH);
        int hour = time.get(Calendar.HOUR_OF_DAY);
        int minute = time.get(Calendar.MINUTE);
        int second = time.get(Calendar.SECOND);

        // Year goes as 2 bytes, little endian
        buffer.putShort(Short.reverseBytes(Integer.valueOf(year).shortValue()));
        // other fields as single bytes
        buffer.put(Integer.valueOf(month).byteValue());
        buffer.put(Integer.valueOf(day).byteValue());
        buffer.put(Integer.valueOf(hour).byteValue());
        buffer.put(Integer.valueOf(minute).byteValue());
        buffer.put(Integer.valueOf(second).byteValue());

        return buffer.array();
    }

    public static C_00002a08_0000_1000_8000_00805f9b34fb process(BluetoothGattCharacteristic characteristic) {
        return new C_00002a08_0000_1000_8000_00805f9b34fb(characteristic);
    }

    public GregorianCalendar getValue() {
        // Returns a fresh calendar holding the same instant, so callers such as C_00002a0a can set
        // fields on it without changing the stored value.
        GregorianCalendar result = new GregorianCalendar();
        result.setTime(mDateTime.getTime());
        return result;
    }

    @Override
    public String toString() {
        return mDateTime.toString();
    }

}
