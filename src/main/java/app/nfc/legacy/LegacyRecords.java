package app.nfc.legacy;

import app.codec.HexUtil;
import app.device.X73DeviceInfo;

/**
 * Device identity of the records that legacy KIT devices write on their tags.
 */
public final class LegacyRecords {

    private LegacyRecords() {
    }

    /**
     * The device a legacy record comes from: the tag id in hex, named by the address, serial or
     * ticket number the record carries.
     */
    public static com.draratro.nfc.NfcDevice createDevice(byte[] tagId, String name) {
        return X73DeviceInfo.create(HexUtil.toHex(tagId), name);
    }
}
