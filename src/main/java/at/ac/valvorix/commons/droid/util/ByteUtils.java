package at.ac.valvorix.commons.droid.util;

/**
 * The 2 byte little endian length field of Bluetooth OOB records.
 */
public class ByteUtils {

	public static int decodeLength(byte b0, byte b1) {
		return (b0 & 0xFF) | ((b1 & 0xFF) << 8);
	}

	public static byte[] encodeLength(int length) {
		return new byte[] { (byte) (length & 0xFF), (byte) ((length >> 8) & 0xFF) };
	}
}
