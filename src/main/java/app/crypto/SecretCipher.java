/*
 * Encrypts and decrypts bytes and text with one symmetric key kept in SecretKeyStore under the id
 * "cipher". The single instance is created on the first getInstance call and holds only a weak
 * reference to the application context. Its constructor stores a new 256-bit AES key when none is
 * found. encrypt writes a fresh random 16-byte IV followed by the CBC ciphertext, and decrypt
 * reads that IV back from the first 16 bytes. The text methods wrap both with the platform default
 * charset and URL-safe Base64 without padding or line breaks.
 */
package app.crypto;

import android.content.Context;
import android.util.Base64;

import app.util.format.HexDumper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SecretCipher {

    private final static Logger logger = LoggerFactory.getLogger(SecretCipher.class);

    private static final String CIPHER_KEY_ID = "cipher";

    /**
     * Created lazily by getInstance without locking. Later calls return this instance and ignore
     * their context argument.
     */
    private static SecretCipher instance;
    private static final SecureRandom random = new SecureRandom();
    private final WeakReference<Context> contextRef;

    private SecretCipher(Context context) {
        // The application context is taken so that a short-lived caller context, such as an
        // activity, is not held by this long-lived instance.
        this.contextRef = new WeakReference<Context>(context.getApplicationContext());
        ensureKeyExists();
    }

    /**
     * Returns an instance of SecretCipher
     */
    public static SecretCipher getInstance(Context context) {
        if (instance == null) {
            instance = new SecretCipher(context);
        }
        return instance;
    }

    private void ensureKeyExists() {
        SecretKeyStore keyStore = SecretKeyStore.getInstance(contextRef.get());

        // A missing key is generated and stored here once. If generation fails, only an error is
        // logged and no key is stored.
        if (keyStore.loadKey(CIPHER_KEY_ID) == null) {
            logger.debug("Got no key for cipher will create a new one");
            try {

                keyStore.storeKey(generateKey(), CIPHER_KEY_ID);
            } catch (NoSuchAlgorithmException e) {
                logger.error("Could not generate the key for the cipher!", e);
            }
        } else {
            logger.debug("Cipher already exists");
        }
    }

    public String encryptText(String text) {
        byte[] data = encrypt(text.getBytes());
        // A 5-byte text pads to one 16-byte block, which gives 16 IV bytes plus 16 cipher bytes;
        // these encode to 43 characters.
        return Base64.encodeToString(data, Base64.NO_PADDING | Base64.NO_WRAP | Base64.URL_SAFE);
    }


    /**
     * Encrypt data
     *
     * @param data to encrypt
     */
    public byte[] encrypt(byte[] data) {
        byte[] encry = null;
        SecretKeyStore keyStore = SecretKeyStore.getInstance(contextRef.get());
        SecretKey key = keyStore.loadKey(CIPHER_KEY_ID);

        try {
            Cipher c = Cipher.getInstance(key.getAlgorithm() + "/CBC/PKCS5Padding");
            byte[] iv = new byte[16];
            // A new random IV on each call makes the same plaintext encrypt to different outputs.
            // The IV is not secret and travels in front of the ciphertext.
            random.nextBytes(iv);
            c.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
            encry = c.doFinal(data);


            // Write the IV

            ByteArrayOutputStream daos = new ByteArrayOutputStream(iv.length + encry.length);
            try {
                daos.write(iv);
                daos.write(encry);
            } catch (IOException e) {
                logger.error("Couldn't cipher plain text: " + e);

            } finally {
                try {
                    daos.close();
                } catch (IOException e) {
                }
            }

            // The bare ciphertext is replaced by IV plus ciphertext, the layout decrypt expects.
            encry = daos.toByteArray();

        } catch (NoSuchAlgorithmException e) {
            logger.error("Couldn't cipher plain text - no such alg", e);
        } catch (NoSuchPaddingException e) {
            logger.error("Couldn't cipher plain text - no such padding", e);

        } catch (InvalidKeyException e) {
            logger.error("Couldn't cipher plain text - invalid key", e);
        } catch (IllegalBlockSizeException e) {
            logger.error("Couldn't cipher plain text - illegal block size", e);
        } catch (BadPaddingException e) {
            logger.error("Couldn't cipher plain text - bad padding", e);
        } catch (InvalidAlgorithmParameterException e) {
            logger.error("Couldn't cipher text - invalid arg: " + e);
        }
        // Any of the caught crypto exceptions leaves encry null. Such failures are logged and then
        // reach the caller as IllegalStateException.
        if (encry == null) {
            throw new IllegalStateException("Couldn't cipher plain text");
        }
        logger.debug("encoded text: " + HexDumper.toHex(encry));
        return encry;
    }

    public String decryptText(String base64Encrypted) {
        // Decoding uses the same Base64 flags and charset as encryptText, so strings it produced
        // round-trip.
        return new String(decrypt(Base64.decode(base64Encrypted,Base64.NO_PADDING | Base64.NO_WRAP | Base64.URL_SAFE)));
    }


    /**
     * Decrypt the given data.
     */
    public byte[] decrypt(byte[] data) {
        // Starting from the input means that an empty array, a missing key or any caught crypto
        // exception returns the data unchanged instead of throwing.
        byte[] dencry = data;
        SecretKeyStore keyStore = SecretKeyStore.getInstance(contextRef.get());
        SecretKey key = keyStore.loadKey(CIPHER_KEY_ID);


        if (data.length != 0) {
            if (key != null) {
                try {
                    Cipher c = Cipher.getInstance(key.getAlgorithm() + "/CBC/PKCS5Padding");

                    // Read the IV from the decrypted payload (first 16 bytes)
                    byte[] iv = Arrays.copyOfRange(data, 0, 16);

                    c.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(iv));

                    // Get the payload without IV
                    dencry = c.doFinal(Arrays.copyOfRange(data, 16, data.length));
                } catch (NoSuchAlgorithmException e) {
                    logger.error("Couldn't decipher text - no such alg:" + e);
                } catch (NoSuchPaddingException e) {
                    logger.error("Couldn't decipher text - no such padding:" + e);
                } catch (InvalidKeyException e) {
                    logger.error("Couldn't decipher text - invalid key:" + e);
                } catch (IllegalBlockSizeException e) {
                    logger.error("Couldn't decipher text - illegal block size:" + e);
                } catch (BadPaddingException e) {
                    logger.error("Couldn't decipher text - bad padding:" + e);
                } catch (InvalidAlgorithmParameterException e) {
                    logger.error("Couldn't decipher text - invalid arg: " + e);
                }
            } else {
                logger.error("Couldn't get a key for decrypting");
            }
        } else {

            logger.warn("Nothing to encrypt");
        }
        return dencry;
    }

    /**
     * Exports the current key as a URL-safe base64 encoded string.
     */
    public String exportKey() {
        SecretKeyStore keyStore = SecretKeyStore.getInstance(contextRef.get());
        String result = null;
        SecretKey key = keyStore.loadKey(CIPHER_KEY_ID);

        if (key != null) {
            // The raw encoded key bytes are exported, so the returned string is the secret key
            // itself. The result is null when no key is stored.
            result = Base64.encodeToString(key.getEncoded(), Base64.NO_PADDING | Base64.NO_WRAP | Base64.URL_SAFE);
        } else {
            logger.warn("Couldn't export non existing key " + CIPHER_KEY_ID);
        }
        // Only whether a key was exported is logged, never its value.
        logger.debug("Exported key encoded: " + (result != null ? "<redacted>" : null));

        return result;
    }

    private static SecretKey generateKey() throws NoSuchAlgorithmException {
        // Generate a 256-bit key
        SecureRandom random = new SecureRandom();
        // Creates a 256-bit AES key. The mode and padding are added later in encrypt and decrypt,
        // from the key's algorithm name.
        final int outputKeyLength = 256;
        SecretKey secKey = null;
        KeyGenerator keyGen = KeyGenerator.getInstance("AES");
        keyGen.init(outputKeyLength, random);
        secKey = keyGen.generateKey();

        return secKey;
    }
}
