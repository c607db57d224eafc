package standin.ble;

import static standin.ble.GlucoseMeter.uuid;

import android.bluetooth.BluetoothGattCharacteristic;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.UUID;

/**
 * Stands in for a BLE blood-pressure monitor (Blood Pressure service 0x1810): device information,
 * battery level, a date-time characteristic the app may set, and the blood pressure measurement
 * (0x2A35: systolic, diastolic and mean in mmHg as SFLOAT, time stamp, pulse) that it indicates
 * for each stored reading once the app has switched indications on.
 */
public class BloodPressureMonitor extends GattPeripheral {

    public static final UUID BLOOD_PRESSURE = uuid("1810");
    public static final UUID MEASUREMENT = uuid("2a35");

    private static final int READ = BluetoothGattCharacteristic.PROPERTY_READ;

    /** Each reading: systolic, diastolic, pulse, time. */
    private final List<Object[]> readings = new ArrayList<>();

    public BloodPressureMonitor(String address, String name, int batteryLevel) {
        super(address, name);
        addCharacteristic(uuid("180a"), uuid("2a25"), READ, "SN-4711".getBytes());
        addCharacteristic(uuid("180a"), uuid("2a29"), READ, "Cuff Maker".getBytes());
        addCharacteristic(uuid("180a"), uuid("2a24"), READ, "BP-1".getBytes());
        addCharacteristic(uuid("180f"), uuid("2a19"), READ, new byte[] {(byte) batteryLevel});
        addCharacteristic(BLOOD_PRESSURE, uuid("2a08"), BluetoothGattCharacteristic.PROPERTY_WRITE, null);
        addCharacteristic(BLOOD_PRESSURE, MEASUREMENT, BluetoothGattCharacteristic.PROPERTY_INDICATE, null);
    }

    public synchronized void addReading(int systolic, int diastolic, int pulse, GregorianCalendar time) {
        readings.add(new Object[] {systolic, diastolic, pulse, time});
    }

    @Override
    protected synchronized void onSubscribe(UUID uuid, boolean on) {
        if (MEASUREMENT.equals(uuid) && on) {
            for (Object[] r : readings) {
                int sys = (int) r[0];
                int dia = (int) r[1];
                int mean = dia + (sys - dia) / 3;
                byte[] t = GlucoseMeter.dateTime((GregorianCalendar) r[3]);
                // flags: time stamp and pulse present, mmHg
                send(MEASUREMENT, new byte[] {0x06, (byte) sys, (byte) (sys >> 8), (byte) dia, (byte) (dia >> 8),
                        (byte) mean, (byte) (mean >> 8), t[0], t[1], t[2], t[3], t[4], t[5], t[6],
                        (byte) (int) r[2], (byte) ((int) r[2] >> 8)});
            }
        }
    }
}
