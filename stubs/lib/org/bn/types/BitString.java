/*
 * Stand-in for the IEEE 11073-20601 manager stack and its MDER coder, which no registry serves:
 * only the members the callers use, written from those callers.
 */
package org.bn.types;

/** A bit string, its bytes read as one big-endian number. */
public class BitString {
    private final byte[] value;

    public BitString(byte[] value) {
        this.value = value != null ? value : new byte[0];
    }

    public byte[] getValue() {
        return value;
    }

    /** True when any bit of the mask is set. */
    public boolean isSet(int mask) {
        long bits = 0;
        for (byte b : value) {
            bits = (bits << 8) | (b & 0xff);
        }
        return (bits & mask) != 0;
    }
}
