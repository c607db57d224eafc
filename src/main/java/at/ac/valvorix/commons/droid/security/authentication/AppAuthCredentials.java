package at.ac.valvorix.commons.droid.security.authentication;

import android.accounts.Account;
import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Parcelable;

/**
 * Interface class of a credential of some description 'n shape. E.g. a user PIN code, or an NFC tag
 * 
 */
@SuppressLint("ParcelCreator")
public interface AppAuthCredentials extends Parcelable
{
	/** message code indicating that the application received new credentials */
	public static final int WHAT_NEW_APP_CREDENTIALS = 10;

	/**
	 * Listener for receiving new application auth credentials
	 * 
	 */
	public interface CredentialsListener
	{
		/**
		 * The callback method for receiving AppAuthCredentials
		 * 
		 * @param credentials
		 *            the credentials
		 */
		public void onCredentialsReceived(AppAuthCredentials credentials);
	}

	/**
	 * Persists the current credential into an account.
	 * 
	 * @param inContext
	 *            context
	 * @param inAccount
	 *            account where to store
	 */
	public void persist(Context inContext, Account inAccount);

}
