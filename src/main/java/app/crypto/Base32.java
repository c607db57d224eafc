/*
 * Decodes base32 text to bytes through one shared instance built on a 32-character alphabet, and
 * the static decode forwards to it. The constructor derives the bit width, the mask and the
 * character lookup from the alphabet. Decoding drops dashes, spaces and trailing '=', upper-cases
 * the rest, and rejects any other character with DecodingException.
 */
package app.crypto;

import java.util.HashMap;
import java.util.Locale;

public class Base32 {
    private int bitsPerChar;
    private String alphabet;
    private char[] alphabetChars;
    private HashMap<Character, Integer> charIndex;
    private int mask;

    private static final Base32 instance = new Base32("ABCDEFGHIJKLMNOPQRSTUVWXYZ234567");

    protected Base32(String alphabet) {
        this.alphabet = alphabet;
        this.alphabetChars = this.alphabet.toCharArray();
        this.mask = this.alphabetChars.length - 1;
        // A 32-character alphabet gives 5 bits per character and mask 31. Both assume the alphabet
        // length is a power of two.
        this.bitsPerChar = Integer.numberOfTrailingZeros(this.alphabetChars.length);

        this.charIndex = new HashMap<>();
        for (int c = 0; c < this.alphabetChars.length; c++) {
            this.charIndex.put(this.alphabetChars[c], c);
        }

    }

    static Base32 getInstance() {
        return instance;
    }

    protected byte[] decodeToBytes(String s) throws DecodingException {

        // Clean up string.
        s = s.trim().replaceAll("-", "").replaceAll(" ", "").replaceFirst("[=]*$", "").toUpperCase(Locale.US);

        final int slen = s.length();
        // Input that is empty after cleanup yields an empty array.
        if (slen == 0) {
            return new byte[0];
        }

        // Allocate the output buffer.
        final byte[] result = new byte[(s.length() * this.bitsPerChar) / 8];

        char[] chars = s.toCharArray();

        int buffer = 0;
        int bitsLeft = 0;
        int resultIndex = 0;

        // Each character shifts 5 bits into buffer, and a byte is emitted once 8 or more bits are
        // pending. For example, "MY" gives 12, then 12<<5|24=408 with 10 bits pending; that emits
        // 408>>2=102 and keeps 2 bits. Those 2 bits are dropped, since the result holds only
        // floor(length*5/8) bytes.
        for (char c : chars) {
            if (!this.charIndex.containsKey(c)) {
                throw new DecodingException("Illegal character: " + c);
            }
            buffer <<= this.bitsPerChar;
            buffer |= this.charIndex.get(c) & this.mask;
            bitsLeft += this.bitsPerChar;

            if (bitsLeft >= 8) {
                result[resultIndex++] = (byte) (buffer >> (bitsLeft - 8));
                bitsLeft -= 8;
            }
        }
        return result;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException();
    }

    public static byte[] decode(String s) throws DecodingException {
        return getInstance().decodeToBytes(s);
    }

    public static class DecodingException extends Exception {
        public DecodingException(String message) {
            super(message);
        }
    }
}
