package app.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Each secret is encrypted with a fresh IV that travels in front of it, under one 256 bit key. */
@RunWith(RobolectricTestRunner.class)
public class SecretCipherTest {

    @Test
    public void eachEncryptionHasItsOwnIvAndDecryptsBack() {
        SecretCipher cipher = SecretCipher.getInstance(RuntimeEnvironment.getApplication());
        byte[] plain = "hmac-token".getBytes(StandardCharsets.UTF_8);

        byte[] first = cipher.encrypt(plain);
        byte[] second = cipher.encrypt(plain);
        assertEquals(32, first.length); // 16 bytes IV + one padded block
        assertFalse(Arrays.equals(Arrays.copyOf(first, 16), Arrays.copyOf(second, 16)));
        assertArrayEquals(plain, cipher.decrypt(first));
        assertArrayEquals(plain, cipher.decrypt(second));

        assertEquals(43, cipher.exportKey().length()); // a 256 bit key, URL-safe Base64 without padding
    }
}
