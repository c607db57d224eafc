/*
 * Persists symmetric keys as raw bytes in app-private files named from an id plus the key's
 * algorithm, and loads them back as SecretKeySpec objects. storeKey writes the file. loadKey first
 * checks a process-wide LRU cache of three keys. On a miss it finds a file whose name starts with
 * the id, takes the algorithm from the text after the last dot, and reads the bytes through the
 * stream-copy helpers. Ids are restricted to word characters, so they cannot bring path separators
 * or dots into file names. The single instance holds a weak reference to the application context.
 */
package app.crypto;

import android.content.Context;
import android.util.LruCache;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.regex.Pattern;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SecretKeyStore {


    private final static Logger logger = LoggerFactory.getLogger(SecretKeyStore.class);
    /**
     * Allows only letters, digits and underscores. It also allows the empty string, since *
     * permits zero characters.
     */
    private final static Pattern validIdPattern = Pattern.compile("^\\w*$");
    private final WeakReference<Context> contextRef;
    /**
     * Shared by all instances and keyed by id. With default sizing each entry counts as one, so a
     * fourth distinct key evicts the least recently used one.
     */
    private final static LruCache<String, SecretKey> keyCache = new LruCache<>(3);

    private static SecretKeyStore instance;

    private SecretKeyStore(Context context) {
        this.contextRef = new WeakReference<>(context.getApplicationContext());
    }

    /**
     * Returns an instance of SecretKeyStore
     */
    public static SecretKeyStore getInstance(Context context) {
        if (instance == null) {
            instance = new SecretKeyStore(context);
        }
        return instance;
    }

    private File findKeyFile(String id) {
        String[] filenames = contextRef.get().fileList();
        File file = null;

        for (String filename : filenames) {
            // Matching is by prefix and the first listed name wins. So id "cipher" also matches a
            // file such as "cipher2.AES" if that file comes first, and the empty id matches any
            // file.
            if (filename.startsWith(id)) {
                file = new File(contextRef.get().getFilesDir(), filename);
                break;
            }
        }
        return file;
    }

    /**
     * Loads a {@link SecretKey} with the given persistent id.
     *
     * @param id
     * @return a SecretKey instance if found , otherwise null
     */
    public SecretKey loadKey(String id) {
        if (!validIdPattern.matcher(id).matches()) {
            throw new IllegalArgumentException("'" + id + "' is not a valid id - allowed ^\\w*$");
        }
        // A cached key skips the file lookup entirely. Keys written later with storeKey do not
        // update this cache.
        SecretKey key = keyCache.get(id);

        if (key == null) {
            logger.debug("Cache miss for key {}", id);
            FileInputStream fileInputStream = null;
            try {

                File keyFile = findKeyFile(id);
                if (keyFile != null) {
                    fileInputStream = new FileInputStream(keyFile);
                    String algorithm = getFileExtension(keyFile);
                    // Without an extension the algorithm is unknown, so null is returned and
                    // nothing is cached.
                    if (algorithm != null) {
                        key = new SecretKeySpec(readBytes(fileInputStream), algorithm);
                        keyCache.put(id, key);
                    } else {
                        logger.error("got no format for key: " + keyFile.getName());
                    }
                }


            } catch (FileNotFoundException e) {
                logger.error("File not found for reading key w/ id:" + id, e);
            } catch (IOException e) {

                logger.error("Could not read key w/ id:" + id, e);
            } finally {
                if (fileInputStream != null) {
                    try {
                        fileInputStream.close();
                    } catch (IOException e) {
                    }
                }
            }
        }

        return key;
    }

    private static long copyStream(InputStream from, OutputStream to) throws IOException {
        return copyStreamBuffered(from, to, new byte[4096]);
    }

    private static byte[] readBytes(InputStream in) throws IOException {
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        copyStreamSize(in, bout);
        return bout.toByteArray();
    }

    private static int copyStreamSize(InputStream in, OutputStream out) throws IOException {
        long size = copyStream(in, out);
        // Sizes above Integer.MAX_VALUE are reported as -1. readBytes ignores this value and uses
        // the collected bytes.
        if (size > Integer.MAX_VALUE) {
            return -1;
        }
        return (int) size;
    }

    private static long copyStreamBuffered(InputStream from, OutputStream to, byte[] buf) throws IOException {
        long total = 0;
        for (; ; ) {
            int r = from.read(buf);
            if (r == -1)
                break;
            to.write(buf, 0, r);
            total += r;
        }
        return total;

    }

    /**
     * Returns everything after the last dot, or null if the name has no such dot.
     */
    private String getFileExtension(File file) {
        String result = null;
        String filename = file.getName();
        int dotPos = filename.lastIndexOf(".");


        // Requiring dotPos > 0 makes a name whose only dot comes first, such as ".AES", count as
        // having no extension. "cipher.AES" yields "AES".
        if (dotPos > 0) {
            result = filename.substring(dotPos + 1);
        }
        return result;
    }

    /**
     * Stores the given key with the given id as a persistent storage postfixed with its algorithm.
     */

    public void storeKey(SecretKey key, String id) {
        if (!validIdPattern.matcher(id).matches()) {
            throw new IllegalArgumentException("'" + id + "' is not a valid id - allowed ^\\w*$");
        }
        if (key != null) {
            BufferedOutputStream fileOutputStream = null;
            contextRef.get();
            try {
                // The file name is the id, a dot and the algorithm, e.g. "cipher.AES", which is
                // the form findKeyFile and getFileExtension read back. MODE_PRIVATE replaces any
                // existing file of the same name.
                fileOutputStream = new BufferedOutputStream(contextRef.get().openFileOutput(id + "." + key.getAlgorithm(), Context.MODE_PRIVATE));
                byte[] encodedKey = key.getEncoded();
                logger.debug("Encoded key for id: " + id);
                fileOutputStream.write(encodedKey);
            } catch (FileNotFoundException e) {
                logger.error("File not found for storing key w/ id:" + id, e);
            } catch (IOException e) {
                logger.error("Could not store key w/ id:" + id, e);
            } finally {
                if (fileOutputStream != null) {
                    try {

                        fileOutputStream.close();
                    } catch (IOException e) {
                    }
                }
            }

        } else {
            logger.warn("Got no key to persist for:" + id);
        }
    }

}
