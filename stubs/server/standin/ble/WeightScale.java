package standin.ble;

import static standin.ble.GlucoseMeter.uuid;

import android.bluetooth.BluetoothGattCharacteristic;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Stands in for a BLE weight scale (Weight Scale service 0x181D): device information, battery
 * level, a date-time characteristic the app may set, and the weight measurement (0x2A9D, kg in
 * steps of 5 g, no time stamp) that it indicates for each weighing handed in, once the app has
 * switched indications on.
 */
public class WeightScale extends GattPeripheral {

    public static final UUID WEIGHT_SCALE = uuid("181d");
    public static final UUID MEASUREMENT = uuid("2a9d");

    private static final int READ = BluetoothGattCharacteristic.PROPERTY_READ;

    private final List<Double> weighings = new ArrayList<>();

    public WeightScale(String address, String name, int batteryLevel) {
        super(address, name);
        addCharacteristic(uuid("180a"), uuid("2a25"), READ, "SN-0815".getBytes());
        addCharacteristic(uuid("180a"), uuid("2a29"), READ, "Scale Maker".getBytes());
        addCharacteristic(uuid("180a"), uuid("2a24"), READ, "WS-1".getBytes());
        addCharacteristic(uuid("180f"), uuid("2a19"), READ, new byte[] {(byte) batteryLevel});
        addCharacteristic(WEIGHT_SCALE, MEASUREMENT, BluetoothGattCharacteristic.PROPERTY_INDICATE, null);
        addCharacteristic(WEIGHT_SCALE, uuid("2a08"), BluetoothGattCharacteristic.PROPERTY_WRITE, null);
    }

    /** A weighing in kg, indicated when the app subscribes. */
    public synchronized void weigh(double kg) {
        weighings.add(kg);
    }

    @Override
    protected synchronized void onSubscribe(UUID uuid, boolean on) {
        if (MEASUREMENT.equals(uuid) && on) {
            for (double kg : weighings) {
                int raw = (int) Math.round(kg * 200);
                send(MEASUREMENT, new byte[] {0x00, (byte) raw, (byte) (raw >> 8)});
            }
        }
    }
}
