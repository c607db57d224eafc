/*
 * Returns the current wall-clock time in milliseconds since 1970, read from
 * System.currentTimeMillis.
 */
package at.ac.valvorix.commons.droid.sntp;

public class Clock {
	public static long now() {
		return System.currentTimeMillis();
	}
}
