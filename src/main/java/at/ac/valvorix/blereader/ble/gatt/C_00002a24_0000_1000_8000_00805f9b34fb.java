package at.ac.valvorix.blereader.ble.gatt;

import android.bluetooth.BluetoothGattCharacteristic;

import java.util.UUID;

/**
 * Model Number String. The whole value is handed to StringAttribute for decoding. Instances are
 * built only through process.
 */
public class C_00002a24_0000_1000_8000_00805f9b34fb extends StringAttribute {

    public static final String READABLE = "Model Number";
    public static final UUID UUID = java.util.UUID.fromString("00002a24-0000-1000-8000-00805f9b34fb");

    private C_00002a24_0000_1000_8000_00805f9b34fb(BluetoothGattCharacteristic bluetoothGattCharacteristic) {
        super(bluetoothGattCharacteristic);
    }
    
    /**
     * The model number of the device in ASCII format, with no null-termination character. 
     * For example, a model number of "12345678" would be represented as the eight octets using hexadecimal encoding of "0x31 0x32 0x33 0x34 0x35 0x36 0x37 0x38".
     * 
     * @param bluetoothGattCharacteristic
     * @return
     */
    public static StringAttribute process(
            BluetoothGattCharacteristic bluetoothGattCharacteristic) {
        return new C_00002a24_0000_1000_8000_00805f9b34fb(bluetoothGattCharacteristic);
    }

}
