/*
 * Removes a device's bond by looking up a removeBond method with no parameters on the device's
 * runtime class and invoking it through reflection.
 */
package at.ac.valvorix.blereader.ble.util;

import android.bluetooth.BluetoothDevice;

import java.lang.reflect.Method;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Removes the bond to a device by calling its removeBond method via reflection
 */

public class BondRemover {
    private static final Logger log = LoggerFactory.getLogger(BondRemover.class);

    public static void removeBond(BluetoothDevice device) {

        log.debug("Removing bond to device {}", device);

        if (device != null) {

            // Any exception from the lookup or the invocation is logged and swallowed, so callers
            // get no signal that removal failed; a null device only logs a warning.
            try {
                Method m = device.getClass()
                        .getMethod("removeBond", (Class[]) null);
                Object result = m.invoke(device, (Object[]) null);
                log.debug("Bond removed:  {}", result);
            } catch (final Exception e) {
                log.error("Failed to remove bond to device: {}", e);
            }
        } else {
            log.warn("No device to remove bond to - ignoring.");
        }
    }
}
