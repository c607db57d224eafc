package at.ac.valvorix.blereader.ble.gatt;

import android.bluetooth.BluetoothGattCharacteristic;

import java.util.UUID;

/**
 * Serial Number String. The whole value is handed to StringAttribute for decoding. Instances are
 * built only through process.
 */
public class C_00002a25_0000_1000_8000_00805f9b34fb extends StringAttribute {

    public static final String READABLE = "Serial Number";
    public static final UUID UUID = java.util.UUID.fromString("00002a25-0000-1000-8000-00805f9b34fb");

    private C_00002a25_0000_1000_8000_00805f9b34fb(BluetoothGattCharacteristic bluetoothGattCharacteristic) {
        super(bluetoothGattCharacteristic);
    }
    
    /**
     * The device serial number in ASCII format, with no null-termination character. 
     * For example, a device serial number of "AB-5-78" would be represented as the seven octets using hexadecimal encoding of "0x41 0x42 0x2D 0x35 0x2D 0x37 0x38".
     * 
     * @param bluetoothGattCharacteristic
     * @return
     */
    public static StringAttribute process(
            BluetoothGattCharacteristic bluetoothGattCharacteristic) {
        return new C_00002a25_0000_1000_8000_00805f9b34fb(bluetoothGattCharacteristic);
    }

}
