/*
 * Supplies the four-byte reference time information value; encode takes no input and returns the
 * same fixed bytes on every call.
 */
package at.ac.valvorix.blereader.ble.gatt;

import java.nio.ByteBuffer;

public class C_00002a14_0000_1000_8000_00805f9b34fb {

    public static final java.util.UUID UUID = java.util.UUID.fromString("00002a14-0000-1000-8000-00805f9b34fb");
    public static final String READABLE = "Reference Time Information";
    private static final String TAG = C_00002a14_0000_1000_8000_00805f9b34fb.class.getName();

    public static byte[] encode() {
        // All four bytes are written, so array() returns the buffer exactly full.
        ByteBuffer buffer = ByteBuffer.allocate(4);
        buffer.put(Integer.valueOf(6).byteValue());
        buffer.put(Integer.valueOf(85).byteValue());
        buffer.put(Integer.valueOf(0).byteValue());
        buffer.put(Integer.valueOf(0).byteValue());
        return buffer.array();
    }

}
