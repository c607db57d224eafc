package app.net.impl;

import app.net.api.ApiEndpoint;
import app.net.api.ApiException;
import app.net.api.ApiSpec;
import app.net.api.CodecConstants;

import java.nio.charset.Charset;

/**
 * Provides static utility methods for hex encoding/decoding.
 *
 */
public class HexCodec implements ApiEndpoint, ApiSpec {

    /** Default charset used by various encoders */
    public static final Charset DEFAULT_CHARSET = CodecConstants.DEFAULT_CHARSET;

    /**
     * Used to build output as lowercase hex
     */
    private static final char[] HEX_LOWER = { '0', '1', '2', '3', '4', '5',
            '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };

    /**
     * Used to build output as uppercase hex
     */
    private static final char[] HEX_UPPER = { '0', '1', '2', '3', '4', '5',
            '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };


    /**
     * Converts an array of characters representing hexadecimal values into an
     * array of bytes of those same values. The returned array will be half the
     * length of the passed array, as it takes two characters to represent any
     * given byte. An exception is thrown if the passed char array has an odd
     * number of elements.
     *
     * @param pArray
     *            An array of characters containing hexadecimal digits
     * @return A byte array containing binary data decoded from the supplied
     *         char array.
     * @throws ApiException
     *             Thrown if an odd number of characters or illegal characters
     *             are supplied
     */
    public static byte[] decodeHex(final char[] pArray) throws ApiException {
        // A null array fails here with a NullPointerException; an empty array decodes to an empty
        // byte array.
        int lLength = pArray.length;

        // Odd lengths are rejected up front, so the loop always finds a second character after the
        // first of each pair.
        if ((lLength & 0x01) != 0) {
            throw new ApiException("Odd number of characters.");
        }

        // Output holds one byte per two characters: "0aff" gives two bytes, 0x0A and 0xFF.
        byte[] lOut = new byte[lLength >> 1];

        // two characters form the hex value.
        for (int i = 0, j = 0; j < lLength; i++) {
            // The first character is the high nibble. For "a5", 'a' is 10 and shifts to 160, and
            // OR-ing 5 gives 165.
            int f = digitOf(pArray[j], j) << 4;
            j++;
            f = f | digitOf(pArray[j], j);
            j++;
            // The cast keeps the low eight bits, so 165 is stored as the signed byte -91.
            lOut[i] = (byte) (f & 0xFF);
        }

        return lOut;
    }

    /**
     * Converts an array of bytes into a String representing the hexadecimal
     * values of each byte in order. The returned String will be double the
     * length of the passed array, as it takes two characters to represent any
     * given byte.
     *
     * @param pData
     *            a byte[] to convert to Hex characters
     * @return A String containing lower-case hexadecimal characters
     */
    public static String encodeToString(final byte[] pData) {
        // Goes straight from char[] to String, so no charset is involved.
        return new String(encodeHex(pData));
    }

    /**
     * Converts an array of bytes into an array of characters representing the
     * hexadecimal values of each byte in order.
     *
     * @param pData
     *            a byte[] to convert to Hex characters
     * @return A char[] containing lower-case hexadecimal characters
     */
    public static char[] encodeHex(final byte[] pData) {
        return encodeHex(pData, true);
    }

    /**
     * Converts an array of bytes into an array of characters representing the
     * hexadecimal values of each byte in order. The returned array will be
     * double the length of the passed array, as it takes two characters to
     * represent any given byte.
     *
     * @param pData
     *            a byte[] to convert to Hex characters
     * @param pToLowerCase
     *            {@code true} converts to lowercase, {@code false} to uppercase
     * @return A char[] containing hexadecimal characters in the selected case
     */
    public static char[] encodeHex(final byte[] pData,
            final boolean pToLowerCase) {
        return encodeHex(pData, pToLowerCase ? HEX_LOWER : HEX_UPPER);
    }

    /**
     * Converts an array of bytes into an array of characters representing the
     * hexadecimal values of each byte in order. The returned array will be
     * double the length of the passed array, as it takes two characters to
     * represent any given byte.
     *
     * @param pData
     *            a byte[] to convert to Hex characters
     * @param pToDigits
     *            array used to determine lower or upper case for a-f
     * @return A char[] containing hexadecimal characters
     */
    protected static char[] encodeHex(final byte[] pData,
            final char[] pToDigits) {
        int l = pData.length;

        // Two output characters per input byte, so the length is doubled.
        char[] out = new char[l << 1];

        // two characters form the hex value.
        for (int i = 0, j = 0; i < l; i++) {
            // The byte is widened to int with sign extension before masking. The mask keeps the
            // index in 0..15, so -91 (0xA5) gives 0xA0 >>> 4 = 10, which is 'a' or 'A'.
            out[j++] = pToDigits[(0xF0 & pData[i]) >>> 4];
            out[j++] = pToDigits[0x0F & pData[i]];
        }

        return out;
    }

    /**
     * Converts a hexadecimal character to an integer.
     *
     * @param pCh
     *            A character to convert to an integer digit
     * @param pIndex
     *            The index of the character in the source
     * @return An integer
     * @throws ApiException
     *             Thrown if ch is an illegal hex character
     */
    protected static int digitOf(final char pCh, final int pIndex)
            throws ApiException {
        // Character.digit accepts both upper- and lower-case letters, so decoding ignores case. It
        // returns -1 for any non-hex character.
        int digit = Character.digit(pCh, 16);
        if (digit == -1) {
            throw new ApiException("Illegal hexadecimal character " + pCh + " at index " + pIndex);
        }
        return digit;
    }


}
