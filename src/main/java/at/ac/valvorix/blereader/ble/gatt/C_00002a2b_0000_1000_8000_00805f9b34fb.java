/*
 * Reads and writes the ten-byte Current Time value. The constructor rejects any other length,
 * hands the same characteristic to the C_00002a0c_0000_1000_8000_00805f9b34fb parser for the
 * timestamp, and reads the adjust reason from the last byte. encode builds the same layout in
 * reverse: the nested encoding followed by one reason byte. getValue and toString both read the
 * nested parser's calendar, so mExactTime256 is the only source of the time.
 */
package at.ac.valvorix.blereader.ble.gatt;

import android.bluetooth.BluetoothGattCharacteristic;
import android.text.format.Time;

import java.nio.ByteBuffer;
import java.util.GregorianCalendar;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import app.codec.HexUtil;

public class C_00002a2b_0000_1000_8000_00805f9b34fb extends CalendarAttribute {
    public static final String READABLE = "Current Time";

    private static final Logger LOG = LoggerFactory.getLogger(C_00002a2b_0000_1000_8000_00805f9b34fb.class);
    public static final UUID UUID = java.util.UUID.fromString("00002a2b-0000-1000-8000-00805f9b34fb");

    public final C_00002a0c_0000_1000_8000_00805f9b34fb mExactTime256;
    public final int mAdjustReason;

    private C_00002a2b_0000_1000_8000_00805f9b34fb(BluetoothGattCharacteristic gattCharacteristic) {
        super(gattCharacteristic, UUID);
        // The length check runs before any field is read, so a value of the wrong length fails
        // here with IllegalArgumentException rather than at a later byte read.
        if (mValue.length != 10) {
            LOG.error("Current time doesn't contain 10 bytes: {}", HexUtil.toHex(mValue));
            throw new IllegalArgumentException(
                    "Current Time must contain 10 bytes according to " +
                            "https://developer.bluetooth.org/gatt/characteristics/Pages/CharacteristicViewer.aspx?u=org.bluetooth.characteristic.current_time.xml");
        }
        LOG.debug("Current Time: " + HexUtil.toHex(mValue));
        mExactTime256 = C_00002a0c_0000_1000_8000_00805f9b34fb.process(gattCharacteristic);
    	// Offset 9 is the tenth and last byte, which the length check guarantees is present.
    	mAdjustReason = gattCharacteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 9);
        mResult = mExactTime256.getValue();
    }

    /**
     * Encode a timestamp and adjust-reason to a byte array
     *
     * @param calendar
     * @param reason - see https://www.bluetooth.com/specifications/gatt/viewer?attributeXmlFile=org.bluetooth.characteristic.current_time.xml - 0 to 255
     *
     * @return exactly 10 bytes
     */
    public static byte[] encode(GregorianCalendar calendar, int reason) {
        // Values above 255 are rejected. byteValue below keeps only the low eight bits, so 200 is
        // stored as the signed byte -56, which reads back as 200 with FORMAT_UINT8.
        if (reason > 255) {
            throw new IllegalArgumentException("Reason must be a value between 0 and 255 - see https://www.bluetooth.com/specifications/gatt/viewer?attributeXmlFile=org.bluetooth.characteristic.current_time.xml");
        }

        // Because the buffer has a fixed size of ten bytes, array() always returns ten bytes, and
        // the reason byte lands right after whatever the nested encode wrote.
        ByteBuffer buffer = ByteBuffer.allocate(10);
        buffer.put(C_00002a0c_0000_1000_8000_00805f9b34fb.encode(calendar));
        buffer.put(Integer.valueOf(reason).byteValue());

        // Time is used only to format the calendar as RFC 3339 for the log line.
        Time time = new Time();
        time.set(calendar.getTimeInMillis());
        LOG.debug("Encoded time {} /w reason '{}': 0x{}", time.format3339(false), reason, HexUtil.toHex(buffer.array()));
        return buffer.array();
    }

    public static C_00002a2b_0000_1000_8000_00805f9b34fb process(
            BluetoothGattCharacteristic bluetoothGattCharacteristic) {
        return new C_00002a2b_0000_1000_8000_00805f9b34fb(bluetoothGattCharacteristic);
    }

    @Override
    public GregorianCalendar getValue() {
        return mExactTime256.getValue();
    }

    @Override
    public String toString() {
        Time time = new Time();
        time.set(mExactTime256.getValue().getTimeInMillis());

        return time.format3339(false) + " " +
                "Adjust reason: " + mAdjustReason;
    }
}
