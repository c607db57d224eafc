/*
 * Small string helpers: whitespace trimming, capitalization, masking, shortening and MD5 hex
 * hashing. compress and decompress form a pair: compress writes Base64 text of gzipped UTF-8
 * bytes, and decompress reads that text back. Every method is static and keeps no state.
 * capitalize, compress and decompress pass null or empty input through unchanged, and mask turns
 * null into an empty string. trim, stripTrailingZero, md5 and abbreviate need a non-null argument.
 */
package at.ac.valvorix.commons.droid.util;

import android.text.TextUtils;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StringUtils {

    private static final Logger logger = LoggerFactory.getLogger(StringUtils.class);

    public static CharSequence trim(CharSequence s) {
        // This removes every leading and trailing character that Character.isWhitespace accepts
        // and returns a subSequence of the input.
        int start = 0;
        int end = s.length();
        return trimRange(s, start, end);
    }

    public static String decompress(String str) {
        if (!TextUtils.isEmpty(str)) {
            logger.debug("decompress input length: " + str.length());
            StringWriter iSw = new StringWriter(str.length());
            InputStreamReader iSr = null;
            char[] outBuffer = new char[1024];
            try {
                // This reverses compress: Base64 text becomes gzip bytes, the bytes become
                // characters, and the characters are copied in 1024-char chunks.
                iSr = new InputStreamReader(new GZIPInputStream(new ByteArrayInputStream(Base64.decode(str, Base64.DEFAULT))));
                int readChars;
                while ((readChars = iSr.read(outBuffer)) > 0) {
                    iSw.write(outBuffer, 0, readChars);
                }
            } catch (IOException e) {
                // On a read failure only the error is logged, and the method returns the
                // characters read before it, possibly an empty string.
                logger.error("Couldn't decompress: " + e);
            } finally {
                if (iSr != null) {
                    try {
                        iSr.close();
                    } catch (IOException e) {
                        // that's ok
                    }
                }
                try {
                    iSw.close();
                } catch (IOException e) {
                    // that's ok
                }
            }
            str = iSw.toString();
        }
        logger.debug("Decompression done: " + (str != null ? str.length() : 0));
        return str;
    }

    public static String capitalize(String str) {
        if (!TextUtils.isEmpty(str)) {
            // Locale.US keeps the upper-casing independent of the device locale.
            return str.substring(0, 1).toUpperCase(Locale.US) + str.substring(1);
        } else {
            return str;
        }
    }

    public static String stripTrailingZero(String str) {
        // "12.0" becomes "12", while "12.50" and "12" stay unchanged.
        if (str.endsWith(".0")) {
            return str.substring(0, str.length() - 2);
        } else {
            return str;
        }
    }

    public static String mask(String str) {
        StringBuilder result = new StringBuilder("");
        if (str != null) {
            // The result is one asterisk per char, so only the length of the input shows.
            for (int i = 0; i < str.length(); i++) {
                result.append("*");
            }
        }
        return result.toString();
    }

    public static String md5(String in) {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("MD5");
            byte[] a = digest.digest(in.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte d : a) {
                // toHexString sign-extends negative bytes, so only the last two digits are kept,
                // and single digits get a leading zero. For example, -128 gives "ffffff80", which
                // becomes "80", and 10 gives "a", which becomes "0a". The result is 32 lowercase
                // hex chars.
                String h = Integer.toHexString(d);
                if (h.length() == 1) {
                    sb.append('0');
                    sb.append(h.charAt(h.length() - 1));
                } else {
                    sb.append(h.substring(h.length() - 2));
                }
            }
            return sb.toString();
        } catch (Exception e) {
            // Any failure is rethrown unchecked, including the NullPointerException a null input
            // causes.
            throw new RuntimeException(e);
        }
    }

    private static CharSequence trimRange(CharSequence s, int start, int end) {
        // Both loops stop when start meets end, so all-whitespace input gives an empty sequence.
        while (start < end && Character.isWhitespace(s.charAt(start))) {
            start++;
        }
        while (end > start && Character.isWhitespace(s.charAt(end - 1))) {
            end--;
        }
        return s.subSequence(start, end);
    }


    public static String compress(String str) {
        if (!TextUtils.isEmpty(str)) {
            logger.debug("Compressing input length: " + str.length());
            ByteArrayOutputStream out = new ByteArrayOutputStream(); // expands as necessary
            GZIPOutputStream gzOut = null;
            try {
                gzOut = new GZIPOutputStream(out);
                gzOut.write(str.getBytes("UTF-8"));
                gzOut.finish();
            } catch (IOException e) {
                // After a failure, the bytes written so far are still Base64-encoded and returned.
                logger.error("Couldn't compress: " + e);
            } finally {
                if (gzOut != null) {
                    try {
                        gzOut.close();
                    } catch (IOException e) {
                        // that's ok
                    }
                }
            }
            // Base64.DEFAULT inserts line breaks into long output, and decompress decodes them
            // with the same flag.
            str = Base64.encodeToString(out.toByteArray(), Base64.DEFAULT);
        }
        logger.debug("Compression done: " + (str != null ? str.length() : 0));
        return str;
    }

    public static String abbreviate(String msg, int cutAt) {
        if (msg.length() > cutAt) {
            // This keeps oneHalf - 3 chars from each end around the 7-char marker. For example, a
            // 30-char message with cutAt 20 becomes 7 + 7 + 7 = 21 chars. cutAt must be at least
            // 6, or substring gets a negative index and throws.
            int oneHalf = cutAt / 2;
            msg = msg.substring(0, oneHalf - 3) + " [...] " + msg.substring(msg.length() - oneHalf + 3);
        }
        return msg;
    }
}
