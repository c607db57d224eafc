/*
 * Immutable holder for a Bluetooth MAC address that is validated on creation and exposed through
 * Describable.Labeled.
 */
package at.ac.valvorix.blereader.ble;

import android.bluetooth.BluetoothAdapter;

import java.util.Locale;

public class MacAddress implements Describable.Labeled {

    private final String macAddress;

    private MacAddress(String macAddress) {
        // checkBluetoothAddress accepts only the uppercase colon-separated form such as
        // 00:11:22:AA:BB:CC, so other input, lowercase included, raises IllegalArgumentException.
        boolean isValid = BluetoothAdapter.checkBluetoothAddress(macAddress);
        if (!isValid) {
            final String errorMessage = String.format(Locale.US, "%s is not a valid MAC address", macAddress);
            throw new IllegalArgumentException(errorMessage);
        }
        this.macAddress = macAddress;
    }

    public static Describable.Labeled fromAddress(String macAddress) {
        return new MacAddress(macAddress);
    }

    @Override
    public String toString() {
        // The identity hash tells apart instances that hold the same address; describe() returns
        // the bare address.
        StringBuilder sb = new StringBuilder(macAddress);
        sb.append(" @").append(System.identityHashCode(this));
        return sb.toString();
    }


    @Override
    public String describe() {
        return macAddress;
    }

}
