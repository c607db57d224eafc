package app.codec;

import java.util.Locale;

/**
 * Utility class.
 */

public class HexUtil {

    /**
     * Converts the byte array to a textual HEX representation.
     *
     * @param bytes the byte array to convert.
     * @return the representation.
     */
    public static String toHex(byte[] bytes) {
        if (bytes == null) {
            return "NULL";
        }

        // Two uppercase digits per byte, e.g. {0x0A, (byte) 0xFF} gives "0AFF"; null gives "NULL".
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(String.format(Locale.US, "%02X", b));
        }
        return sb.toString();
    }
}
