package at.ac.valvorix.commons.droid.security.authentication;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Base64;

import app.util.format.HexDumper;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * credentials type that uses an NFC tag for unlocking the app/ accessing the info
 * 
 * -> NfcTags have byte ID's \o/
 * 
 */
public class NfcTag implements AppAuthCredentials
{
	/** keys the storage for the nfc tag id */
	public static final String ACCOUNT_DATA_TAG_ID = "account_tag_id";

	/** logger */
	private static final Logger LOG = LoggerFactory.getLogger(NfcTag.class);

	/** the nfc tag id from the tag */
	private final byte[] mTagId;

	/** the MD5 hex dump of the id used as "VISIBLE" presentation of the credentials */
	private final String mMd5;

	/** CREATOR static field that Android requires */
	public static final Parcelable.Creator<NfcTag> CREATOR = new NfcTagCreator();

	/**
	 * Retrieves the stored ID of an NFC id
	 * 
	 * @param inContext
	 *            the context
	 * @param inAccount
	 *            the account
	 * @return the retrieved NfcTag - or null if none has been set
	 */
	public static NfcTag get(Context inContext, Account inAccount)
	{
		if (inContext == null || inAccount == null)
		{
			LOG.warn("No context or account given to retrieve NfcTag authenticator");
			return null;
		}

		// get the account data
		AccountManager am = AccountManager.get(inContext);
		String encTagId = am.getUserData(inAccount, ACCOUNT_DATA_TAG_ID);

		if (TextUtils.isEmpty(encTagId))
		{
			// no tag id set
			return null;
		}

		byte[] tagId = Base64.decode(encTagId, Base64.DEFAULT);
		NfcTag tagid = new NfcTag(tagId);

		LOG.debug("NfcTag auth credential retrieved: " + tagid);

		return tagid;
	}

	/**
	 * @param inContext
	 *            context
	 * @param inAccount
	 *            account
	 * @return true if there is an nfc tag credential available for this account - false otherwise
	 */
	public static boolean isSet(Context inContext, Account inAccount)
	{
		AccountManager manager = AccountManager.get(inContext);
		return !TextUtils.isEmpty(manager.getUserData(inAccount, ACCOUNT_DATA_TAG_ID));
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
		if (NfcTag.class != objClazz)
		{
			return false;
		}

		NfcTag other = (NfcTag) obj;
		if (!Arrays.equals(mTagId, other.mTagId))
		{
			return false;
		}

		return true;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode()
	{
		int hash = 31;
		hash += Arrays.hashCode(mTagId);

		return hash;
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
		if (inContext == null)
		{
			throw new IllegalArgumentException("Must provide a context to persist NfcTagId credentials");
		}

		LOG.debug("Persisting nfc tag to account: " + inAccount);
		if (inAccount != null)
		{
			AccountManager am = AccountManager.get(inContext);
			am.setUserData(inAccount, ACCOUNT_DATA_TAG_ID, Base64.encodeToString(mTagId, Base64.DEFAULT));
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString()
	{
		return mMd5;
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
		dest.writeByteArray(mTagId);
		dest.writeString(mMd5);
	}

	/**
	 * @param tagId
	 *            the tag id byte chunk
	 */
	public NfcTag(byte[] tagId)
	{
		if (tagId == null)
		{
			throw new IllegalArgumentException("Must not create a NULL nfc tag");
		}

		this.mTagId = tagId;
		mMd5 = digest(tagId);
	}

	/**
	 * Parcel CTOR
	 * 
	 * @param in
	 *            Parcel
	 */
	NfcTag(Parcel in)
	{
		mTagId = in.createByteArray();
		mMd5 = in.readString();
	}

	/**
	 * Calculates an MD5 digest from a chunk of bytes
	 * 
	 * @param source
	 *            the tagId
	 * @return MD5 as hex dump
	 */
	private String digest(byte[] source)
	{
		try
		{
			MessageDigest digester = MessageDigest.getInstance("MD5");
			byte[] digest = digester.digest(source);

			LOG.debug("Digest of nfc tag id is " + HexDumper.toHex(digest));
			return HexDumper.toHex(digest);
		}
		catch (NoSuchAlgorithmException nsae)
		{
			LOG.error("MD5 digester not available", nsae);
			throw new RuntimeException("Could not create Nfc tag credential: ", nsae);
		}
	}
}
