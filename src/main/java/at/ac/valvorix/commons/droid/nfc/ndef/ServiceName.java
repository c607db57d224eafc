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
 * Class for parsing NFC tags that contain a service name
 * 
 */
public class ServiceName
{
	/** logger */
	private static final Logger LOG = LoggerFactory.getLogger(ServiceName.class);

	/** common pattern to extract the service name */
	private static final Pattern PATTERN = Pattern.compile("\\b[\\w][\\w.-]{1,49}\\b");

	/** the service name */
	private final String name;

	/**
	 * Private constructor - only parse() shall construct this
	 * 
	 * @param name
	 *            the service name
	 */
	private ServiceName(String name)
	{
		if (TextUtils.isEmpty(name))
		{
			throw new IllegalArgumentException("Must not create a service w/ no name");
		}

		this.name = name;
	}

	/**
	 * @return the name
	 */
	public String getName()
	{
		return name;
	}

	/**
	 * Parses NDEF messages retrieved from an NFC tag - and tries to retrieve a service name if there is one
	 * present.
	 * 
	 * @param indefMessages
	 *            the NDEF messages from the tag
	 * @return the service name array (empty in case there is no service name present)
	 */
	public static ServiceName[] parse(NdefMessage[] indefMessages)
	{
		List <ServiceName> services = new ArrayList <ServiceName>();

		for (NdefMessage message : indefMessages)
		{
			for (NdefRecord rec : message.getRecords())
			{
				if ((NdefRecord.TNF_MIME_MEDIA == rec.getTnf())
						&& (Arrays.equals("application/vnd.ait.srv".getBytes(), rec.getType())))
				{
					LOG.debug("We've found a servicename mime in the NDEF msgs");
					Matcher matcher = PATTERN.matcher(new String(rec.getPayload()));
					if (matcher.find())
					{
						String service = matcher.group();
						if (!TextUtils.isEmpty(service))
						{
							LOG.debug("Found service on tag: " + service);
							services.add(new ServiceName(service));
						}
						else
						{
							LOG.warn("Empty service name found on tag - ignoring");
						}
					}
				}
			}
		}

		return services.toArray(new ServiceName[services.size()]);
	}
}
