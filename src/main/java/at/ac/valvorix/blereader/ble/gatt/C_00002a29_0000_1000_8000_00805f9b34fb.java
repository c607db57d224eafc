package at.ac.valvorix.blereader.ble.gatt;

import android.bluetooth.BluetoothGattCharacteristic;

import java.util.UUID;

/**
 * Manufacturer Name String. The whole value is handed to StringAttribute for decoding. Instances
 * are built only through process.
 */
public class C_00002a29_0000_1000_8000_00805f9b34fb extends StringAttribute {

    public static final String READABLE = "Manufacturer";
    public static final UUID UUID = java.util.UUID.fromString("00002a29-0000-1000-8000-00805f9b34fb");

    private C_00002a29_0000_1000_8000_00805f9b34fb(BluetoothGattCharacteristic bluetoothGattCharacteristic) {
        super(bluetoothGattCharacteristic);
    }
    
    /**
     * Short form - Manufacturer Name of the device in ASCII format, with no null-termination character. 
     * For example, the manufacturer name "RST Inc." would be represented as the eight octets using hexadecimal encoding of "0x52 0x53 0x54 0x20 0x49 0x6E 0x63 0x2E".
     * 
     * @param bluetoothGattCharacteristic
     * @return
     */
    public static StringAttribute process(
            BluetoothGattCharacteristic bluetoothGattCharacteristic) {
        return new C_00002a29_0000_1000_8000_00805f9b34fb(bluetoothGattCharacteristic);
    }

}
