/*
 * Issues an HOTP challenge and checks the answer. Each instance picks a random counter when it is
 * constructed. A responder holding the same key computes the code for the value exposed by
 * getCounter. isAllowed compares a submitted number with the code generateCode computes from the
 * fixed key and that counter. If setup fails, the counter is -1 and isAllowed returns false.
 */
package at.ac.valvorix.commons.droid.util;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import app.crypto.Base32;
import app.crypto.OneTimePassword;

public class OtpBouncer {
	private static final Logger log = LoggerFactory.getLogger(OtpBouncer.class);

	private final OneTimePassword otpGenerator;
	private final SecretKeySpec secretKey;
	private final long counter;

    /**
     * Run the factory method and check {@link #isEnabled()}.
     */
    private OtpBouncer() {
    	log.debug("Creating DitjatkiBouncer");
		SecureRandom random = new SecureRandom();
		OneTimePassword generator;
		SecretKeySpec spec;
		long count;
		try {
			generator = new OneTimePassword();
			spec = new SecretKeySpec(Base32.decode("BASE32SECRETPLACEHOLDER"), "RAW");
			// nextInt(899999) yields 0..899998, so the counter lies in 100000..999998.
			count = random.nextInt(899999) + 100000;
		} catch (NoSuchAlgorithmException | Base32.DecodingException e) {
			log.error("DitjatkiBouncer: Couldn't generate teh password Generator - will grant all access", e);
			generator = null;
			spec = null;
			// -1 disables isAllowed, which requires a positive counter.
			count = -1;
		}
		this.otpGenerator = generator;
		this.secretKey = spec;
		this.counter = count;
	}

	public static OtpBouncer create() {
		return new OtpBouncer();
	}

	/**
	 * Computes the code for the instance's fixed counter, so every call on one instance expects
	 * the same answer. Returns -1 if the generator or key is missing or the key is rejected.
	 */
	private long generateCode() {
		long result = -1;
		if (this.otpGenerator != null && this.secretKey != null ) {
			try {
				result = this.otpGenerator.computeCode(this.secretKey, counter);
			} catch (InvalidKeyException e) {
				log.error("HOTP: ", e);
			}
		}
		return result;
	}

	/**
	 * @return the current HOTP counter
	 */
	public long getCounter() {
		return this.counter;
	}

	public boolean isAllowed(final String response) {
		boolean ret = false;
		if (this.counter > 0) {
			try {
				// Surrounding whitespace is trimmed; non-numeric input is logged and denied.
				ret = (Long.parseLong(response.trim()) == generateCode());
			} catch (NumberFormatException e) {
				log.error("Invalid response code", e);
			}
		}
		log.info("DitjatkiBouncer.isAllowed: {}", ret);
		return ret;
	}

	/**
	 * @return always true
	 */
    public boolean isEnabled() {
    	return true;
    }
}
