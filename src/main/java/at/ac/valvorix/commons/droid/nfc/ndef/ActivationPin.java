package at.ac.valvorix.commons.droid.nfc.ndef;

import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class for parsing NFC tags that contain an activation pin
 * 
 */
public class ActivationPin
{
	/** logger */
	private static final Logger LOG = LoggerFactory.getLogger(ActivationPin.class);

	/** pattern to extract a pin of 1 to 32 digits */
	private static final Pattern PATTERN = Pattern.compile("\\b[\\d]{1,32}\\b");

	/** the activation pin */
	private final String pin;

	/**
	 * Private constructor - only parse() shall construct this
	 * 
	 * @param pinIn
	 *            the activation pin
	 */
	private ActivationPin(String pinIn)
	{
		if (TextUtils.isEmpty(pinIn))
		{
			throw new IllegalArgumentException("Must not create an activation pin w/ no pin");
		}

		pin = pinIn;
	}

	/**
	 * @return the pin
	 */
	public String getPin()
	{
		return pin;
	}

	/**
	 * Parses NDEF messages retrieved from an NFC tag - and tries to retrieve a activation pin
	 * 
	 * @param indefMessages
	 *            the NDEF messages from the tag
	 * @return the activation pin array (empty in case there is no activation pin on the tag)
	 */
	public static ActivationPin[] parse(NdefMessage[] indefMessages)
	{
		List <ActivationPin> pins = new ArrayList <ActivationPin>();

		for (NdefMessage message : indefMessages)
		{
			for (NdefRecord record : message.getRecords())
			{
				if ((NdefRecord.TNF_MIME_MEDIA == record.getTnf())
						&& (Arrays.equals("application/vnd.at.ac.ait.activationpin".getBytes(), record.getType())))
				{
					LOG.debug("We've found an activation pin mime in the NDEF msgs");
					Matcher matcher = PATTERN.matcher(new String(record.getPayload()));
					if (matcher.find())
					{
						String pin = matcher.group();
						if (!TextUtils.isEmpty(pin))
						{
							LOG.debug("Found pin on tag");
							pins.add(new ActivationPin(pin));
						}
						else
						{
							LOG.warn("Empty service name found on tag - ignoring");
						}
					}
				}
			}
		}

		return pins.toArray(new ActivationPin[pins.size()]);
	}

}
