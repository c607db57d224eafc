/*
 * Stand-in for the IEEE 11073-20601 manager stack and its MDER coder, which no registry serves:
 * only the members the callers use, written from those callers.
 */
package es.dalvitor.openhealth.utils;

public final class ASN1_Tools {
    private ASN1_Tools() {
    }

    /** Two lower-case hex digits per byte. */
    public static String getHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
