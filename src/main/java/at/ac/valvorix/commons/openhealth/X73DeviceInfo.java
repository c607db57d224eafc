/*
 * Immutable NfcDevice value holding a device id and name given by the caller, built only through
 * the static create factory, which logs the pair on creation. No validation is applied, so null
 * values pass straight through to the getters.
 */
package at.ac.valvorix.commons.openhealth;

import com.draratro.nfc.NfcDevice;

import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class X73DeviceInfo implements NfcDevice {

    private final static Logger log = LoggerFactory.getLogger(X73DeviceInfo.class);

    private final String deviceId;
    private final String deviceName;

    private X73DeviceInfo(String deviceId, String deviceName) {
        this.deviceId = deviceId;
        this.deviceName = deviceName;
        log.debug(String.format(Locale.ENGLISH, "Creating X73Device info for model '%s' with id '%s'", deviceName, deviceId));
    }

    public static NfcDevice create(String deviceId, String deviceName) {
        return new X73DeviceInfo(deviceId, deviceName);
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
