/*
 * NfcDevice holding an id and model name given by the caller, created only through create.
 */
package app.device;

import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class X73DeviceInfo implements com.draratro.nfc.NfcDevice {
    private static final Logger LOG = LoggerFactory.getLogger(X73DeviceInfo.class);

    private final String deviceName;
    private final String deviceId;

    private X73DeviceInfo(String deviceId, String deviceName) {
        this.deviceId = deviceId;
        this.deviceName = deviceName;
        // The message is formatted with a fixed English locale, and formatting happens even when
        // debug logging is off.
        LOG.debug(String.format(Locale.ENGLISH, "Creating X73Device info for model '%s' with id '%s'", deviceName, deviceId));
    }

    /**
     * Returns the interface type, so callers depend only on NfcDevice.
     */
    public static com.draratro.nfc.NfcDevice create(String devId, String devName) {
        return new X73DeviceInfo(devId, devName);
    }

    @Override
    public String getDeviceId() {
        return deviceId;
    }

    @Override
    public String getDeviceName() {
        return deviceName;
    }
}
