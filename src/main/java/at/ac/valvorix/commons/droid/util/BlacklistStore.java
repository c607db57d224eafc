/*
 * Keeps a persistent set of host strings in private SharedPreferences, under one key of one
 * preferences file, so entries survive restarts. add and isBlacklisted both get the context
 * through getContext, which caches the context from AppContext in a static field. When no context
 * is available, add drops the entry and isBlacklisted answers false; both log an error.
 */
package at.ac.valvorix.commons.droid.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import app.bradatec.config.AppContext;

/**
 * This simple persistence will store a blacklist of preference entries.
 */
public class BlacklistStore {
	private static final Logger log = LoggerFactory.getLogger(BlacklistStore.class);
	
	/**
	 * Cached on the first non-null lookup; it stays null, and is looked up again on each call,
	 * until AppContext supplies one.
	 */
	private static Context context;
	
	public static void add(final String hostname) {
		Context ctx = getContext();
		if (ctx != null) {
			SharedPreferences sharedPref = ctx.getSharedPreferences(
					"PersistedBlacklist", Context.MODE_PRIVATE);
			
			// copy, the set returned by SharedPreferences must not be modified
			Set<String> blacklist = new HashSet<String>(sharedPref.getStringSet("p_blacklist", new HashSet<String>(1)));
			// Duplicates are only logged, so the stored set is written only when it actually
			// changes.
			if (blacklist.contains(hostname)) {
				log.warn(hostname+" is already blacklisted");
			} else {
				blacklist.add(hostname);
				SharedPreferences.Editor editor = sharedPref.edit();
				editor.putStringSet("p_blacklist", blacklist);
				// apply writes to disk asynchronously, but the in-memory preferences already
				// return the new set to a following isBlacklisted.
				editor.apply();
			}
		} else {
			log.error("No app context available - won't persist "+hostname+" to the black list");
		}
	}
	
	public static boolean isBlacklisted(final String hostaddress) {
		Context ctx = getContext();
		boolean ret = false;
		if (ctx != null) {
			SharedPreferences sharedPref = ctx.getSharedPreferences(
					"PersistedBlacklist", Context.MODE_PRIVATE);
			
			// Read-only use, so the returned set is not copied. Matching is exact string equality,
			// and a missing key gives an empty set and false.
			Set<String> blacklist = sharedPref.getStringSet("p_blacklist", new HashSet<String>(0));
			ret = blacklist.contains(hostaddress);
		} else {
			log.error("No app context available - won't know if "+hostaddress+" is blacklisted");
		}
		return ret;
	}
	
	private static Context getContext() {
		if (context == null) {
			context = AppContext.getContext();
		}
		return context;
	}
}
