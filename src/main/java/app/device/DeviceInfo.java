/*
 * Simple value objects that satisfy the NfcDevice contract with a fixed id and name. defaultDevice
 * describes this installation. UnknownDeviceInfo supplies a shared placeholder for devices that
 * cannot be identified.
 */
package app.device;

import android.provider.BaseColumns;

import app.bradatec.config.AppContext;
import app.bradatec.config.Installation;
import app.sync.model.SyncContract;

public class DeviceInfo implements com.draratro.nfc.NfcDevice {

    /**
     * Built once, when the class is first loaded, from the installation id and user agent; later
     * changes to either are not reflected.
     */
    public static com.draratro.nfc.NfcDevice defaultDevice = new DeviceInfo(
            Installation.getInstance(AppContext.getContext()).getInstallationId(),
            Installation.getInstance(AppContext.getContext()).getUserAgent());

    private final String deviceId;
    private final String deviceName;

    public DeviceInfo(String deviceId, String deviceName) {
        this.deviceName = deviceName;
        this.deviceId = deviceId;
    }

    @Override
    public String getDeviceId() {
        return deviceId;
    }

    @Override
    public String getDeviceName() {
        return deviceName;
    }


    /**
     * Also implements the profile and BaseColumns column interfaces, so their constants are
     * reachable through this type.
     */
    public static class UnknownDeviceInfo implements SyncContract.ProfileColumns, BaseColumns, com.draratro.nfc.NfcDevice {
        /**
         * Returned by getUnknown; the constructor stays public, so other placeholder instances can
         * still be made.
         */
        private static final UnknownDeviceInfo UNKNOWN = new UnknownDeviceInfo("Unknown Id", "No Name");

        private final String deviceId;
        private final String deviceName;

        public UnknownDeviceInfo(String deviceId, String deviceName) {
            this.deviceId = deviceId;
            this.deviceName = deviceName;
        }

        public static UnknownDeviceInfo getUnknown() {
            return UNKNOWN;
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
}
