package standin.ble;

import static standin.ble.GlucoseMeter.uuid;

import android.bluetooth.BluetoothGattCharacteristic;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Stands in for the Wahoo BLE scale: battery level, device information and its own weight service
 * (0x1901), whose weight characteristic (0x2B01, kg in tenths, no time stamp) it notifies for each
 * value of the weighing handed in, as the display settles, once the app has switched notifications on.
 */
public class WahooScale extends GattPeripheral {

    public static final UUID WEIGHT = uuid("1901");
    public static final UUID MEASUREMENT = uuid("2b01");

    private static final int READ = BluetoothGattCharacteristic.PROPERTY_READ;

    private final List<Double> values = new ArrayList<>();

    public WahooScale(String address, String name, int batteryLevel) {
        super(address, name);
        addCharacteristic(uuid("180f"), uuid("2a19"), READ, new byte[] {(byte) batteryLevel});
        addCharacteristic(uuid("180a"), uuid("2a25"), READ, "SN-1901".getBytes());
        addCharacteristic(uuid("180a"), uuid("2a29"), READ, "Wahoo".getBytes());
        addCharacteristic(WEIGHT, MEASUREMENT, BluetoothGattCharacteristic.PROPERTY_NOTIFY, null);
    }

    /** The values in kg the display shows while the weighing settles, the last one stable. */
    public synchronized void weigh(double... kg) {
        for (double value : kg) {
            values.add(value);
        }
    }

    @Override
    protected synchronized void onSubscribe(UUID uuid, boolean on) {
        if (MEASUREMENT.equals(uuid) && on) {
            for (double kg : values) {
                int raw = (int) Math.round(kg * 10);
                send(MEASUREMENT, new byte[] {0x00, (byte) raw, (byte) (raw >> 8)});
            }
        }
    }
}
