/*
 * Computes counter-based one-time passwords. The constructor fixes the digit count (6, 7 or 8) and
 * the MAC algorithm, which is HmacSHA1 unless a subclass passes another. computeCode hashes an
 * 8-byte counter with the given key and truncates the hash to a decimal code.
 */
package app.crypto;

import java.nio.ByteBuffer;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.SecretKey;

public class OneTimePassword {

    private final int digits;
    private final int modulus;
    private final String algorithm;

    public OneTimePassword() throws NoSuchAlgorithmException {
        this(6);
    }

    public OneTimePassword(final int length) throws NoSuchAlgorithmException {
        this(length, "HmacSHA1");
    }

    protected OneTimePassword(final int length, final String algorithm) throws NoSuchAlgorithmException {
        int modulus = 0;
        switch (length) {
            case 6: {
                modulus = 1000000;
                break;
            }
            case 7: {
                modulus = 10000000;
                break;
            }
            case 8: {
                modulus = 100000000;
                break;
            }
            default: {
                throw new IllegalArgumentException("Password length must be between 6 and 8 digits.");
            }
        }
        this.modulus = modulus;
        this.digits = length;
        // Requesting the Mac here makes an unsupported algorithm fail at construction with
        // NoSuchAlgorithmException, before computeCode ever runs.
        Mac.getInstance(algorithm);
        this.algorithm = algorithm;
    }

    public int computeCode(final SecretKey key, final long counter) throws InvalidKeyException {
        Mac mac;
        try {
            mac = Mac.getInstance(this.algorithm);
            mac.init(key);
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
        ByteBuffer byteBuffer = ByteBuffer.allocate(8);
        byteBuffer.putLong(0, counter);
        byte[] bytes = byteBuffer.array();
        byte[] hash = mac.doFinal(bytes);

        // The low 4 bits of the last hash byte pick an offset of 0 to 15; a last byte of 0x5A
        // gives 10. Hash bytes 10 to 13 then overwrite the buffer's first four bytes and are read
        // as a big-endian int.
        int off = hash[(hash.length - 1)] & 0xF;
        int myInt;
        for (myInt = 0; myInt < 4; myInt++) {
            byteBuffer.put(myInt, hash[(myInt + off)]);
        }
        myInt = byteBuffer.getInt(0);
        // Clearing the sign bit and reducing modulo the modulus gives a non-negative code with no
        // leading zeros, so 1234 stands for 001234 at 6 digits.
        myInt &= 2147483647;
        myInt %= this.modulus;
        return myInt;
    }
}
