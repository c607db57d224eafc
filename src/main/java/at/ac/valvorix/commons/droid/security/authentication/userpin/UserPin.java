package at.ac.valvorix.commons.droid.security.authentication.userpin;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Base64;

import at.ac.valvorix.commons.droid.security.authentication.AppAuthCredentials;

import app.crypto.SecretCipher;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Credential object holding a user PIN
 * 
 */
public class UserPin implements AppAuthCredentials
{
	/** logger */
	private static final Logger LOG = LoggerFactory.getLogger(UserPin.class);

	/** Static field for Parcelable */
	public static final Parcelable.Creator <UserPin> CREATOR = new UserPinCreator();

	/** the data key fore the user pin */
	public static final String USER_DATA_PIN = "account_pin";

	/** the pin */
	private final String mChomsky;

	/**
	 * PW via constructor
	 * 
	 * @param chomsky
	 *            the pw
	 */
	public UserPin(String chomsky)
	{
		mChomsky = chomsky;
	}

	/**
	 * @param inContext
	 *            context
	 * @param inAccount
	 *            account
	 * 
	 * @return the pw (NULL if there is none)
	 */
	public static UserPin get(Context inContext, Account inAccount)
	{
		if (isSet(inContext, inAccount))
		{
			AccountManager am = AccountManager.get(inContext);
			String userdata = am.getUserData(inAccount, USER_DATA_PIN);
			String decrypted = SecretCipher.getInstance(inContext).decryptText(userdata);
			return new UserPin(decrypted);
		}

		return null;
	}

	/**
	 * Hashes a password with SHA-1 over 1000 repetitions of its UTF-8 bytes
	 * 
	 * @param inPw
	 *            the password to hash
	 * @return the hashed password (Base64) - or the input if hashing failed
	 */
	public static String hash(String inPw)
	{
		String result = inPw;

		try
		{
			MessageDigest sha = MessageDigest.getInstance("SHA-1");

			for (int i = 0; i < 1000; i++)
			{
				sha.update(inPw.getBytes("UTF-8"));
			}

			result = Base64.encodeToString(sha.digest(), Base64.NO_WRAP);
		}
		catch (NoSuchAlgorithmException e)
		{
			LOG.error("Couldn't hash (invalid alg) - returning input! " + e);
		}
		catch (UnsupportedEncodingException e)
		{
			LOG.error("Couldn't hash (invalid encoding) - returning input! " + e);

		}

		return result;
	}

	/**
	 * @param inContext
	 *            context
	 * @param inAccount
	 *            account
	 * @return true if the PW is set - false otherwise
	 */
	public static boolean isSet(Context inContext, Account inAccount)
	{
		AccountManager accountManager = AccountManager.get(inContext);
		return !TextUtils.isEmpty(accountManager.getUserData(inAccount, USER_DATA_PIN));
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
		{
			return true;
		}

		if (obj == null)
		{
			return false;
		}

		Class <?> objClazz = obj.getClass();
		if (UserPin.class != objClazz)
		{
			return false;
		}

		UserPin other = (UserPin) obj;
		if (!mChomsky.equals(other.mChomsky))
		{
			return false;
		}

		return true;
	}

	/*
	 * (non-javadoc)
	 * 
	 * @see java.lang.Object#hashCode();
	 */
	@Override
	public int hashCode()
	{
		return mChomsky.hashCode();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see at.ac.valvorix.commons.droid.security.authentication.AppAuthCredentials#persist(android.content.Context,
	 * android.accounts.Account)
	 */
	@Override
	public void persist(Context inContext, Account inAccount)
	{
		LOG.debug("Persisting user pin");

		if (inContext == null)
		{
			throw new IllegalArgumentException("Must provide a context to persist the user pin");
		}

		if (inAccount == null)
		{
			throw new IllegalArgumentException("Must provide an account to persist the user pin");
		}

		AccountManager am = AccountManager.get(inContext);
		String encrypted = SecretCipher.getInstance(inContext).encryptText(mChomsky);
		am.setUserData(inAccount, USER_DATA_PIN, encrypted);

		LOG.debug("Default PW persisted");

		// hand the persisted pin to the context if it listens for new credentials
		try
		{
			AppAuthCredentials.CredentialsListener listener = (AppAuthCredentials.CredentialsListener) inContext;
			listener.onCredentialsReceived(this);
			LOG.debug("Persisted PW set as current credential in intent");
		}
		catch (ClassCastException cce)
		{
			LOG.error("Couldn't set the current AAP to be handled in the authenticator - the user may need to re-enter the PIN: " + cce);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.os.Parcelable#describeContents()
	 */
	@Override
	public int describeContents()
	{
		return 0;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.os.Parcelable#writeToParcel(android.os.Parcel, int)
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeString(mChomsky);
	}
}
