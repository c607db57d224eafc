package standin.ble;

import android.bluetooth.BluetoothGattCharacteristic;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.UUID;

/**
 * Stands in for a BLE glucose meter (Bluetooth Glucose Profile): battery level, device
 * information, its own current time, and the glucose service whose record access control point
 * (RACP) answers "report all", "report greater than or equal to sequence" and "delete all" with
 * the stored records as measurement notifications and a response-code indication.
 */
public class GlucoseMeter extends GattPeripheral {

    public static final UUID GLUCOSE = uuid("1808");
    public static final UUID MEASUREMENT = uuid("2a18");
    public static final UUID CONTEXT = uuid("2a34");
    public static final UUID RACP = uuid("2a52");

    private static final int READ = BluetoothGattCharacteristic.PROPERTY_READ;

    /** Each record: sequence number, time, value in mg/dL (null: none), type and sample location byte. */
    private final List<Object[]> records = new ArrayList<>();

    public GlucoseMeter(String address, String name, int batteryLevel, GregorianCalendar clock) {
        super(address, name);
        addCharacteristic(uuid("180f"), uuid("2a19"), READ, new byte[] {(byte) batteryLevel});
        addCharacteristic(uuid("180a"), uuid("2a23"), READ, new byte[] {1, 2, 3, 4, 5, 6, 7, 8});
        addCharacteristic(uuid("180a"), uuid("2a25"), READ, "SN-0042".getBytes());
        addCharacteristic(uuid("180a"), uuid("2a29"), READ, "Meter Maker".getBytes());
        byte[] time = Arrays.copyOf(dateTime(clock), 10);
        addCharacteristic(uuid("1805"), uuid("2a2b"), READ | BluetoothGattCharacteristic.PROPERTY_WRITE, time);
        addCharacteristic(GLUCOSE, MEASUREMENT, BluetoothGattCharacteristic.PROPERTY_NOTIFY, null);
        addCharacteristic(GLUCOSE, CONTEXT, BluetoothGattCharacteristic.PROPERTY_NOTIFY, null);
        addCharacteristic(GLUCOSE, RACP,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_INDICATE, null);
    }

    public synchronized void addRecord(int sequence, GregorianCalendar time, int mgPerDl) {
        addRecord(sequence, time, mgPerDl, 0x11);
    }

    /**
     * A record with the given type (low nibble) and sample location (high nibble); without a
     * value (null) the record carries neither concentration nor type and location.
     */
    public synchronized void addRecord(int sequence, GregorianCalendar time, Integer mgPerDl, int typeAndLocation) {
        records.add(new Object[] {sequence, time, mgPerDl, typeAndLocation});
    }

    @Override
    protected synchronized void onWrite(UUID uuid, byte[] value) {
        if (!RACP.equals(uuid)) {
            return;
        }
        int opCode = value[0];
        if (opCode == 0x01) {
            int from = value.length >= 5 && value[1] == 0x03 && value[2] == 0x01
                    ? (value[3] & 0xff) | (value[4] & 0xff) << 8 : 0;
            int sent = 0;
            for (Object[] r : records) {
                if ((int) r[0] >= from) {
                    send(MEASUREMENT, measurement((int) r[0], (GregorianCalendar) r[1], (Integer) r[2], (int) r[3]));
                    sent++;
                }
            }
            send(RACP, new byte[] {0x06, 0x00, 0x01, (byte) (sent > 0 ? 0x01 : 0x06)});
        } else if (opCode == 0x02) {
            records.clear();
            send(RACP, new byte[] {0x06, 0x00, 0x02, 0x01});
        } else {
            send(RACP, new byte[] {0x06, 0x00, (byte) opCode, 0x02});
        }
    }

    /**
     * Flags: concentration, type and location present, concentration in kg/L as SFLOAT (mg/dL
     * times 10^-5); without a value, no flag and only sequence number and time.
     */
    static byte[] measurement(int sequence, GregorianCalendar time, Integer mgPerDl, int typeAndLocation) {
        byte[] t = dateTime(time);
        if (mgPerDl == null) {
            return new byte[] {0x00, (byte) sequence, (byte) (sequence >> 8), t[0], t[1], t[2], t[3], t[4], t[5], t[6]};
        }
        int sfloat = (0xB << 12) | (mgPerDl & 0x0fff);
        return new byte[] {0x02, (byte) sequence, (byte) (sequence >> 8),
                t[0], t[1], t[2], t[3], t[4], t[5], t[6],
                (byte) sfloat, (byte) (sfloat >> 8), (byte) typeAndLocation};
    }

    static byte[] dateTime(GregorianCalendar c) {
        int year = c.get(GregorianCalendar.YEAR);
        return new byte[] {(byte) year, (byte) (year >> 8), (byte) (c.get(GregorianCalendar.MONTH) + 1),
                (byte) c.get(GregorianCalendar.DAY_OF_MONTH), (byte) c.get(GregorianCalendar.HOUR_OF_DAY),
                (byte) c.get(GregorianCalendar.MINUTE), (byte) c.get(GregorianCalendar.SECOND)};
    }

    static UUID uuid(String shortId) {
        return UUID.fromString("0000" + shortId + "-0000-1000-8000-00805f9b34fb");
    }
}
