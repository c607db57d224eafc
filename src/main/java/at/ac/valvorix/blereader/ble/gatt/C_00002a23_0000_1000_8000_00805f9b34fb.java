package at.ac.valvorix.blereader.ble.gatt;

import android.bluetooth.BluetoothGattCharacteristic;

import java.util.UUID;

/**
 * System ID. Raw bytes are kept by ByteArrayAttribute; the hex flag passed to it decides the
 * rendering.
 */
public class C_00002a23_0000_1000_8000_00805f9b34fb extends ByteArrayAttribute {

    public static final String READABLE = "System ID";
    public static final UUID UUID = java.util.UUID.fromString("00002a23-0000-1000-8000-00805f9b34fb");

    private C_00002a23_0000_1000_8000_00805f9b34fb(
            BluetoothGattCharacteristic bluetoothGattCharacteristic,
            boolean hex) {
        super(bluetoothGattCharacteristic, hex);
    }

    /**
     * The System ID characteristic consists of a structure with two fields. The first 5 octets contain the 
     * manufacturer-defined identifier. The remaining 3 octets contain the Organizationally Unique Identifier 
     * (OUI) portion of the 48-bit IEEE-MAC address assigned by the IEEE Registration Authority.
     * 
     * @param bluetoothGattCharacteristic
     * @return
     */
    public static ByteArrayAttribute process(
            BluetoothGattCharacteristic bluetoothGattCharacteristic) {
        // Defaults to hex = false. Use the two-argument overload to pass the flag through
        // unchanged.
        return process(bluetoothGattCharacteristic, false);
    }
    
    public static ByteArrayAttribute process(
            BluetoothGattCharacteristic bluetoothGattCharacteristic, boolean hex) {
        return new C_00002a23_0000_1000_8000_00805f9b34fb(bluetoothGattCharacteristic, hex);
    }
}
