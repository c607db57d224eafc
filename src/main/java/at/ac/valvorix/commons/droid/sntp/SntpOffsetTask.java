/*
 * Runs one SNTP query off the main thread and hands the resulting offset to a callback.
 * doInBackground queries only the first host name with SntpClient and turns a successful answer
 * into an SntpOffset. It falls back to SntpOffset.UNAVAILABLE when no host is given, the name
 * cannot be resolved or the query fails. onPostExecute, which AsyncTask runs on the main thread,
 * delivers that value to the callback if one was given.
 */
package at.ac.valvorix.commons.droid.sntp;

import android.os.AsyncTask;

import at.ac.valvorix.commons.droid.util.Iso8601Utils;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SntpOffsetTask extends AsyncTask<String, Void, SntpOffset> {

	private static final Logger log = LoggerFactory.getLogger(SntpOffsetTask.class);
	/**
	 * Two-second socket receive timeout passed to requestTime.
	 */
	private static final int TIMEOUT_MILLIS = Long.valueOf(2000).intValue();

	private final OffsetCallback client;

	public interface OffsetCallback {
		void onOffset(SntpOffset offset);
	}

	public SntpOffsetTask(final OffsetCallback client) {
		this.client = client;
	}

	@Override
	protected SntpOffset doInBackground(final String... hosts) {
		SntpOffset ret = SntpOffset.UNAVAILABLE;
		if (hosts != null && hosts.length > 0) {
			final String host = hosts[0];
			log.debug("query sntp @ {}", host);
			final SntpClient sntp = new SntpClient();
			try {
				final boolean requestedTime = sntp.requestTime(InetAddress.getByName(host), TIMEOUT_MILLIS);
				log.debug("Requested time: "+ requestedTime);
				if (requestedTime) {
					final Date now = new Date();
					// Positive when the device clock runs ahead of the server: local 10000 and
					// server 9400 give 600.
					final long offset = now.getTime() - sntp.getNtpTime();
					// The Date is reused to carry the server time, which becomes the offset's time
					// string.
					now.setTime(sntp.getNtpTime());
					ret = new SntpOffset(offset, Iso8601Utils.getInstance().formatDate(now));
					log.debug("Created new current offset: "+ ret);
				} else {
					log.warn("Unsuccessful SNTP query");
				}
			} catch (UnknownHostException e) {
				log.error("Couldn't query SNTP: "+ e);
			}
		} else {
			log.warn("No SNTP server provided top be queried");
		}
		return ret;
	}

	@Override
	protected void onPostExecute(final SntpOffset result) {
		super.onPostExecute(result);
		if (this.client != null) {
			this.client.onOffset(result);
		}
	}

}
