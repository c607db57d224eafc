/*
 * Formats a byte array as uppercase hex, two digits per byte, and returns "NULL" for null.
 */
package app.util.format;

import java.util.Locale;

public class HexDumper {

    public static String toHex(byte[] bytes) {
        if (bytes == null) {
            return "NULL";
        }
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        if (bytes != null) {
            for(byte b : bytes) {
                // Formatter treats a negative Byte as unsigned, so -1 gives "FF".
                sb.append(String.format(Locale.US,"%02X", b));
            }
        }
        return sb.toString();
    }
}
