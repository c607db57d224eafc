/*
 * Produces MD5-based hex identifiers. randomId hashes a fresh random UUID string through digest,
 * and digest hashes any mix of strings with one MessageDigest created when the class loads.
 * Because every call shares that instance, digest is synchronized and resets it before each use.
 */
package at.ac.valvorix.commons.droid.util;

import app.util.format.HexDumper;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IdGenerator {

    private final static Logger logger = LoggerFactory.getLogger(IdGenerator.class);

    private static final MessageDigest md5Digest = createMd5Digest();

    private static MessageDigest createMd5Digest() {
        MessageDigest md5Digest = null;
        try {
            md5Digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            logger.error("Couldn't create md5 algorithm for id creation", e);
        }
        return md5Digest;
    }

    public static String randomId() {
        return digest(UUID.randomUUID().toString());
    }

    /**
     * Null components are skipped and the rest are hashed back to back with no separator, so
     * ("ab", "c") and ("a", "bc") give the same id. If MD5 was unavailable, every call returns the
     * same fixed string.
     */
    public static synchronized String digest(String... components) {
        String digest = "AlwaysTheSameDigestSinceWeCouldNotDigest";
        if (md5Digest != null) {
            md5Digest.reset();
            for (String component : components) {
                if (component != null) {
                    md5Digest.update(component.getBytes());
                }
            }
            digest = HexDumper.toHex(md5Digest.digest());
        }
        return digest;
    }
}
