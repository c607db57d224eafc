package at.ac.valvorix.blereader.ble.gatt;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Static helpers for the GATT readers: readable names for UUIDs, status codes, connection states
 * and pairing variants, service lookup and little-endian operand encoding.
 */
public final class GattUtil {

    /**
     * Bluetooth base UUID without its 32-bit prefix.
     */
    private static final String BASE_UUID_SUFFIX = "-0000-1000-8000-00805f9b34fb";

    private GattUtil() {
    }

    /**
     * The READABLE name of the C_/S_ class in this package that carries the UUID in its name, or
     * the UUID itself when there is none.
     */
    public static String getHumanReadable(UUID uuid) {
        if (uuid == null) {
            return "null";
        }
        String suffix = uuid.toString().toLowerCase(Locale.US).replace('-', '_');
        for (String prefix : new String[]{"C_", "S_"}) {
            try {
                Class<?> c = Class.forName(GattUtil.class.getPackage().getName() + "." + prefix + suffix);
                return (String) c.getField("READABLE").get(null);
            } catch (ReflectiveOperationException | ClassCastException e) {
                // no attribute class for this UUID under this prefix
            }
        }
        return uuid.toString();
    }

    public static String getStatusHuman(int status) {
        switch (status) {
            case BluetoothGatt.GATT_SUCCESS:
                return "GATT_SUCCESS";
            case BluetoothGatt.GATT_READ_NOT_PERMITTED:
                return "GATT_READ_NOT_PERMITTED";
            case BluetoothGatt.GATT_WRITE_NOT_PERMITTED:
                return "GATT_WRITE_NOT_PERMITTED";
            case BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION:
                return "GATT_INSUFFICIENT_AUTHENTICATION";
            case BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED:
                return "GATT_REQUEST_NOT_SUPPORTED";
            case BluetoothGatt.GATT_INVALID_OFFSET:
                return "GATT_INVALID_OFFSET";
            case BluetoothGatt.GATT_INVALID_ATTRIBUTE_LENGTH:
                return "GATT_INVALID_ATTRIBUTE_LENGTH";
            case BluetoothGatt.GATT_INSUFFICIENT_ENCRYPTION:
                return "GATT_INSUFFICIENT_ENCRYPTION";
            case 133:
                return "GATT_ERROR";
            case BluetoothGatt.GATT_CONNECTION_CONGESTED:
                return "GATT_CONNECTION_CONGESTED";
            case BluetoothGatt.GATT_FAILURE:
                return "GATT_FAILURE";
            default:
                return String.format(Locale.US, "GATT_STATUS_%d (0x%02x)", status, status);
        }
    }

    public static String getConnectionStateHuman(int state) {
        switch (state) {
            case BluetoothProfile.STATE_DISCONNECTED:
                return "STATE_DISCONNECTED";
            case BluetoothProfile.STATE_CONNECTING:
                return "STATE_CONNECTING";
            case BluetoothProfile.STATE_CONNECTED:
                return "STATE_CONNECTED";
            case BluetoothProfile.STATE_DISCONNECTING:
                return "STATE_DISCONNECTING";
            default:
                return "STATE_UNKNOWN_" + state;
        }
    }

    public static String getPairingVariantHuman(int variant) {
        switch (variant) {
            case BluetoothDevice.PAIRING_VARIANT_PIN:
                return "PAIRING_VARIANT_PIN";
            case 1:
                return "PAIRING_VARIANT_PASSKEY";
            case BluetoothDevice.PAIRING_VARIANT_PASSKEY_CONFIRMATION:
                return "PAIRING_VARIANT_PASSKEY_CONFIRMATION";
            case 3:
                return "PAIRING_VARIANT_CONSENT";
            case 4:
                return "PAIRING_VARIANT_DISPLAY_PASSKEY";
            case 5:
                return "PAIRING_VARIANT_DISPLAY_PIN";
            case 6:
                return "PAIRING_VARIANT_OOB_CONSENT";
            default:
                return "PAIRING_VARIANT_UNKNOWN_" + variant;
        }
    }

    public static boolean containsServiceUUID(List<BluetoothGattService> services, UUID uuid) {
        if (services != null) {
            for (BluetoothGattService service : services) {
                if (service != null && service.getUuid().equals(uuid)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Writes the value little-endian (low byte first) into dst at off and off+1.
     */
    public static void encode(short value, byte[] dst, int off) {
        dst[off] = (byte) (value & 0xff);
        dst[off + 1] = (byte) ((value >> 8) & 0xff);
    }

    /**
     * The full UUID for a 32-bit prefix such as "00001805" on the Bluetooth base UUID.
     */
    public static UUID getUUID(String prefix) {
        return UUID.fromString(prefix + BASE_UUID_SUFFIX);
    }
}
