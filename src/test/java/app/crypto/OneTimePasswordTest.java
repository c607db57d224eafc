/*
 * Decodes a Base32 secret and computes HOTP codes with OneTimePassword, comparing them with the
 * RFC 4226 test values for that 20-byte secret. It also checks that decoding rejects a character
 * outside the alphabet and that a code length of 9 is refused.
 */
package app.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;

import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

/** HOTP codes from a Base32 secret, as OtpBouncer joins Base32 and OneTimePassword. */
public class OneTimePasswordTest {

    @Test
    public void base32SecretGivesTheRfc4226Codes() throws Exception {
        // The input mixes spaces, a hyphen and "=" padding, and it still decodes to the 20
        // expected bytes. So the decoder skips separators and padding.
        byte[] secret = Base32.decode("GEZD GNBV-GY3T QOJQ GEZDGNBVGY3TQOJQ====");
        assertArrayEquals("12345678901234567890".getBytes(StandardCharsets.US_ASCII), secret);

        OneTimePassword otp = new OneTimePassword();
        SecretKeySpec key = new SecretKeySpec(secret, "RAW");
        // The default instance gives six-digit codes. The codes are checked at counters 0, 1 and
        // 9.
        assertEquals(755224, otp.computeCode(key, 0));
        assertEquals(287082, otp.computeCode(key, 1));
        assertEquals(520489, otp.computeCode(key, 9));
    }

    @Test(expected = Base32.DecodingException.class)
    public void base32RejectsCharactersOutsideItsAlphabet() throws Exception {
        // "1" is not in the Base32 alphabet (A to Z, 2 to 7).
        Base32.decode("ABC1");
    }

    @Test(expected = IllegalArgumentException.class)
    public void passwordLengthOutsideSixToEightIsRejected() throws Exception {
        // 9 lies outside the allowed range of six to eight digits.
        new OneTimePassword(9);
    }
}
