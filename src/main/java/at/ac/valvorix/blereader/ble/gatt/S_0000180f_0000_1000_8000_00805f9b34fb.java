/*
 * Pairs the standard Battery Service UUID with a display name; it has no behaviour.
 */
package at.ac.valvorix.blereader.ble.gatt;

import java.util.UUID;

public class S_0000180f_0000_1000_8000_00805f9b34fb
{

    public static final String READABLE = "Battery Service";
    public static final UUID   UUID     = java.util.UUID.fromString(
            "0000180f-0000-1000-8000-00805f9b34fb");
}
