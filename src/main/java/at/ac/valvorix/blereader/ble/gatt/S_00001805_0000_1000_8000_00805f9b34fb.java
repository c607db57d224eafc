/*
 * Pairs the standard Current Time Service UUID with a display name; it has no behaviour.
 */
package at.ac.valvorix.blereader.ble.gatt;

import java.util.UUID;

public class S_00001805_0000_1000_8000_00805f9b34fb
{

    public static final String READABLE = "Current Time Service";
    public static final UUID   UUID     = java.util.UUID.fromString(
            "00001805-0000-1000-8000-00805f9b34fb");
}
