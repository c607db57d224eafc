package at.ac.valvorix.blereader.ble.util;

import java.nio.ByteBuffer;

/**
 * Flag bits parsed from a 2 or 4 byte array.
 */
public class BitString2 {

    private byte[] data = new byte[0];
    private int offset = 0;
    private int bits;

    private BitString2(byte[] data) {
        parse(data);
    }

    /**
     * Create a BitString based on an Integer provided
     *
     * @return BitString representation of i
     */
    public static BitString2 of(int i) {
        // Only the low 8 bits of i survive, placed after a zero high byte; e.g. of(0x1A5) keeps
        // 0xA5.
        byte[] data = new byte[]{
            (byte) 0,
            Integer.valueOf(i).byteValue()
        };
        return new BitString2(data);
    }

    /**
     * Check whether any of the given flag bits is set in this BitString
     *
     * @param flag The flag to be evaluated
     * @return true if the flag is set to true, false otherwise
     */
    public boolean isSet(final int flag) {
        return (flag & bits) > 0;
    }

    @Override
    public String toString() {
        return Integer.toBinaryString(bits);
    }

    private void parse(byte[] data) {
        this.data = data;
        this.offset = 0;
        final int len = data.length;
        switch (len) {
            case 2:
                // ByteBuffer reads big endian, so with the zero high byte from of() the result
                // stays in 0..255.
                this.bits = ByteBuffer.wrap(this.data).getShort();
                break;
            case 4:
                this.bits = ByteBuffer.wrap(this.data).getInt();
                break;
            default:
                throw new IllegalArgumentException("Invalid BitString length (allowed: 2 or 4 Bytes)");
        }
    }
}
