package standin.ble;

import static standin.ble.GlucoseMeter.uuid;

import android.bluetooth.BluetoothGattCharacteristic;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Stands in for the Beurer AS80 activity tracker: battery level, device information and its own
 * service (0xFED0): a settings characteristic (0xFED2) read with today's steps and active minutes
 * and the number of days in its step history, and a history characteristic (0xFED1) to which the
 * app writes a day index (0 is yesterday) and which notifies that day's entry: index, steps,
 * active minutes and daily target.
 */
public class BeurerAs80 extends GattPeripheral {

    public static final UUID SERVICE = UUID.fromString("0000fed0-494c-4f47-4943-544543480000");
    public static final UUID HISTORY = UUID.fromString("0000fed1-494c-4f47-4943-544543480000");
    public static final UUID SETTINGS = UUID.fromString("0000fed2-494c-4f47-4943-544543480000");

    private static final int READ = BluetoothGattCharacteristic.PROPERTY_READ;
    private static final int TARGET = 10000;

    /** Steps and active minutes per day, yesterday first. */
    private final List<int[]> history = new ArrayList<>();

    public BeurerAs80(String address, String name, int batteryLevel, int stepsToday, int minutesToday, int[]... days) {
        super(address, name);
        for (int[] day : days) {
            history.add(day);
        }
        addCharacteristic(uuid("180f"), uuid("2a19"), READ, new byte[] {(byte) batteryLevel});
        addCharacteristic(uuid("180a"), uuid("2a23"), READ, new byte[] {8, 7, 6, 5, 4, 3, 2, 1});
        addCharacteristic(uuid("180a"), uuid("2a29"), READ, "Beurer".getBytes());
        addCharacteristic(SERVICE, SETTINGS, READ, new byte[] {(byte) stepsToday, (byte) (stepsToday >> 8), 0,
                (byte) minutesToday, (byte) (minutesToday >> 8), (byte) history.size(), 0, 0});
        addCharacteristic(SERVICE, HISTORY,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY, null);
    }

    @Override
    protected synchronized void onWrite(UUID uuid, byte[] value) {
        if (HISTORY.equals(uuid)) {
            int index = value[0] & 0xff;
            if (index < history.size()) {
                int[] day = history.get(index);
                send(HISTORY, new byte[] {(byte) index, (byte) day[0], (byte) (day[0] >> 8), 0,
                        (byte) day[1], (byte) (day[1] >> 8), (byte) TARGET, (byte) (TARGET >> 8)});
            } else {
                send(HISTORY, new byte[] {(byte) 0xff, 0, 0, 0, 0, 0, 0, 0});
            }
        }
    }
}
