/*
 * Adds an HMAC-SHA1 Authorization header and an X-Ms-Date header to outgoing OkHttp requests for
 * one Android account. The constructor reads the account's "hmac_rai" user data and starts an
 * asynchronous auth-token request; intercept waits briefly for that token, then buildAuthHeader
 * signs a canonical string of method, full URL and a minute-resolution timestamp, keyed by the
 * token. Both the RAI and the token pass through the SecretCipher when one is given. The request
 * is always forwarded, unsigned when the token or RAI is unavailable and with an empty signature
 * when HMAC computation fails.
 */
package app.api.signing;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import at.ac.valvorix.commons.droid.sntp.Clock;

import app.bradatec.config.BuildInfo;
import app.net.impl.HexCodec;
import app.crypto.SecretCipher;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HmacSigningInterceptor implements Interceptor {

    private final static Logger log = LoggerFactory.getLogger(HmacSigningInterceptor.class);

    /**
     * SimpleDateFormat is not thread-safe, so intercept formats under a lock on this instance;
     * minute precision, in the device's default time zone.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);

    private final String raiKey;
    private final SecretCipher signer;
    /**
     * Created once in the constructor; every request reads the result of this single future.
     */
    private AccountManagerFuture<Bundle> tokenFuture;

    public HmacSigningInterceptor(Context context, Account account, SecretCipher signer) {

        if (context == null) {
            throw new IllegalArgumentException("Must provide a context to create a HMAC signature Interceptor");
        }

        if (account == null) {
            throw new IllegalArgumentException("Must provide an account to create a HMAC signature Interceptor");
        }

        // May be null or empty, in which case intercept skips signing.
        raiKey = AccountManager.get(context).getUserData(account, "hmac_rai");

        // No callback or handler is given, so the result is read only through the future;
        // notifyAuthFailure true lets the system post a notification if the user must
        // re-authenticate.
        tokenFuture = AccountManager.get(context).getAuthToken(
            account,
            account.type,
            null,
            true,
            null,
            null
        );

        this.signer = signer;
    }

    public static Interceptor create(Context context, Account account, SecretCipher signer) {
        return new HmacSigningInterceptor(context, account, signer);
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request original = chain.request();
        String now;
        synchronized (dateFormat) {
            // Taken once so the signed string and the X-Ms-Date header carry the same value.
            now = dateFormat.format(new Date(Clock.now()));
        }
        Request.Builder builder = original.newBuilder();

        // Polls at most 10 times with 100 ms sleeps, about one second in total; an interrupt only
        // cuts that sleep short and the loop continues counting down.
        int count = 10;

        while (!tokenFuture.isDone() && !tokenFuture.isCancelled() && count > 0) {
            log.debug("Still waiting for token to authenticate the request");
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            count--;
        }

        // A completed future may still hold a failure, which getResult raises inside
        // buildAuthHeader and which is caught below.
        if (tokenFuture.isDone()) {
            // Only sign when an RAI is available for the account
            if (!TextUtils.isEmpty(raiKey)) {
                try {
                    // header replaces any existing header of the same name; an IOException from
                    // the token lookup is not caught here and fails the call.
                    builder.header("Authorization", buildAuthHeader(original, now))
                        .header("X-Ms-Date", now);
                } catch (AuthenticatorException e) { // OK we don't wanna add the header in case of an issue
                    log.error("Cannot sign the request, since the token retrieval process has not been successful");
                } catch (OperationCanceledException e) {
                    log.error("Cannot sign the request, since the token retrieval process has been cancelled");
                }
            } else {
                log.warn("No RAI for Hmac Authentication - won't add hmac header");
            }

        } else {
            log.warn("No token (yet) - won't sign request " + original.url());
        }

        return chain.proceed(builder.build());
    }


    private String buildAuthHeader(Request req,
                                   String now) throws AuthenticatorException, OperationCanceledException, IOException {
        log.debug("getAuthHeader: {}", req.url());

        String token = tokenFuture.getResult().getString(AccountManager.KEY_AUTHTOKEN, "");

        StringBuilder canonical = new StringBuilder()
            .append(req.method().toUpperCase(Locale.US))
            .append("\n")
            .append(req.url().toString())
            .append("\n")
            .append(now);

        StringBuilder sig = new StringBuilder("BRADATEC ")
            .append(signer != null ? signer.decryptText(raiKey) : raiKey)
            .append(":")
            .append(signHmacSha1(
                canonical.toString(),
                signer != null ? signer.decryptText(token) : token));

        // The full header, including the RAI, is logged only in debuggable builds.
        if(BuildInfo.debuggable) {
            log.debug("HMAC: {} ", sig.toString());
        }

        return sig.toString();
    }


    /**
     * Returns the HMAC-SHA1 of the UTF-8 payload, hex-encoded through HexCodec. The length check
     * is needed because SecretKeySpec rejects an empty key; that case and any crypto exception
     * return "", leaving the header ending in ":".
     */
    private static String signHmacSha1(String payload, String signingKey) {
        if(signingKey.length() != 0) {
            try {
                SecretKeySpec signingKeySpec = new SecretKeySpec(signingKey.getBytes("UTF-8"), "HmacSHA1");

                Mac mac = Mac.getInstance("HmacSHA1");
                mac.init(signingKeySpec);

                return HexCodec.encodeToString(mac.doFinal(payload.getBytes("UTF-8")));
            } catch (UnsupportedEncodingException e) {
                log.error("Couldn't sign the request", e);
            } catch (NoSuchAlgorithmException e) {
                log.error("Couldn't sign the request", e);
            } catch (InvalidKeyException e) {
                log.error("Couldn't sign the request", e);
            }
        } else {
            log.error("No key provided for Hmac signature - this request will likely be not authorized");
        }
        return "";
    }


}
