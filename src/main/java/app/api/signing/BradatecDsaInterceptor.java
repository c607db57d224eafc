/*
 * Adds two headers to every outgoing OkHttp request: an operation string made of the HTTP method
 * and encoded path with a timestamp appended, and a Base64 SHA1withDSA signature of that same
 * string. The DSA private key is read once, at construction, from a raw resource through the
 * application-wide context rather than the passed one, and is reused for all requests. intercept
 * builds the operation, buildBradatecHeaders timestamps and signs it, and if signing throws, only
 * the operation header is sent.
 */
package app.api.signing;

import android.content.Context;
import android.text.format.Time;
import android.util.Base64;

import app.resources.RawRes;
import app.net.headers.HttpUtils;
import app.bradatec.config.AppContext;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Locale;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BradatecDsaInterceptor implements Interceptor {

    private final static Logger log = LoggerFactory.getLogger(BradatecDsaInterceptor.class);

    private final PrivateKey privateKey;

    private BradatecDsaInterceptor(Context context) {
        privateKey = loadPrivateKey();
    }

    public static Interceptor create(Context context) {
        return new BradatecDsaInterceptor(context);
    }

    /**
     * Keeps at most the first 128 characters, then appends "@" and the current local time in RFC
     * 3339 form, so "GET /a" becomes "GET /a@" followed by the timestamp; an operation of exactly
     * 128 characters is kept whole.
     */
    private String appendTimestamp(String operation) {
        Time now = new Time();
        now.setToNow();
        // operation is limited to 128 characters
        StringBuilder sb = new StringBuilder(operation.length() <= 128 ? operation : operation.substring(0, 128));
        sb.append("@").append(now.format3339(false));
        return sb.toString();
    }

    /**
     * Signs the UTF-8 bytes of the already timestamped operation with the key loaded at
     * construction and returns the signature Base64-encoded without line breaks, so it fits in one
     * header value; checked exceptions propagate to buildBradatecHeaders.
     */
    private String signWithDsa(String operation) throws NoSuchAlgorithmException, NoSuchProviderException, InvalidKeyException, SignatureException {
        Signature dsa = Signature.getInstance("SHA1withDSA");
        dsa.initSign(privateKey);
        dsa.update(operation.getBytes(Charset.forName("UTF-8")));
        byte[] realSig = dsa.sign();
        return Base64.encodeToString(realSig, Base64.NO_WRAP);
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        log.debug(".intercept: " + chain.request().url());

        final Request.Builder builder = chain.request().newBuilder();
        // Only the method and encoded path are used, e.g. "POST /api/v2/x", so host and query
        // string are not part of the signed operation; Locale.US keeps the formatting independent
        // of the device locale.
        HttpUtils.DefaultHeaders.Header headers[] = buildBradatecHeaders(
            String.format(Locale.US, "%s %s", chain.request().method(),
                chain.request().url().encodedPath()));

        // addHeader appends rather than replaces, so a header of the same name already on the
        // request is kept alongside.
        for (HttpUtils.DefaultHeaders.Header header : headers) {
            builder.addHeader(header.getName(), header.getValue());
        }

        return chain.proceed(builder.build());

    }

    /**
     * The operation header is built before signing so it survives a signing failure, and the
     * identical timestamped string is both sent and signed.
     */
    private HttpUtils.DefaultHeaders.Header[] buildBradatecHeaders(final String operation) {
        String op = appendTimestamp(operation);
        HttpUtils.DefaultHeaders.Header[] headers = new HttpUtils.DefaultHeaders.Header[2];
        headers[0] = new HttpUtils.DefaultHeaders.Header("X-BRADATEC-OPERATION", op);
        try {
            headers[1] = new HttpUtils.DefaultHeaders.Header("X-BRADATEC-SIGNATURE", signWithDsa(op));
        } catch (Exception e) {
            log.error("Couldn't sign BRADATEC operation: " + e);
            e.printStackTrace();
            // On any exception from signing, the request still proceeds, carrying only the
            // operation header.
            return new HttpUtils.DefaultHeaders.Header[] { headers[0] };
        }
        return headers;
    }

    @SuppressWarnings("WeakerAccess")
    private PrivateKey loadPrivateKey() {
        PrivateKey key = null;
        BufferedInputStream quake = new BufferedInputStream(
            AppContext.getContext().getResources().openRawResource(RawRes.private_dsa)
        );

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];

        int read;
        try {
            // read returns -1 at end of stream; the > 0 test also ends the loop on a zero-length
            // read.
            while ((read = quake.read(buffer)) > 0) {
                bos.write(buffer, 0, read);
            }
        } catch (IOException e) {
            log.error("Couldn't read private key: " + e);
        } finally {
            // Closing in finally releases the resource stream even when reading failed.
            try {
                quake.close();
            } catch (IOException ignore) {
                // Ignore IO errors on closing the resource
            }
        }

        try {
            KeyFactory keyFactory = KeyFactory.getInstance("DSA");
            PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(bos.toByteArray());
            key = keyFactory.generatePrivate(keySpec);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (InvalidKeySpecException e) {
            e.printStackTrace();
        }

        return key;
    }


}
