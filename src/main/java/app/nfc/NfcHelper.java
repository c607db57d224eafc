/*
 * Routes NFC tag intents to an activity while it is in front, using foreground dispatch.
 * getNfcAdapter returns an adapter only when the device reports the NFC feature. The enable
 * methods register either the filters and tech lists below or, in the default variant, none at
 * all, and disableDispatch undoes either one.
 */
package app.nfc;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.tech.MifareClassic;
import android.nfc.tech.Ndef;
import android.nfc.tech.NfcA;
import android.nfc.tech.NfcF;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NfcHelper {
	private static final Logger log = LoggerFactory.getLogger(NfcHelper.class);

	/**
	 * NDEF-formatted tags, plus tags matched by technology against techLists.
	 */
	public static final IntentFilter[] intentFilters = {
		new IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED),
		new IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED)
	};

	/**
	 * A tag matches if it supports every technology in any one inner array, so any one of these
	 * four technologies is enough.
	 */
	public static final String[][] techLists = new String[][] {
		new String[] { MifareClassic.class.getName() },
		new String[] { NfcF.class.getName() },
		new String[] { NfcA.class.getName() },
		new String[] { Ndef.class.getName() }};

	public static NfcAdapter getNfcAdapter(Context context) {
		if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_NFC)) {
			return NfcAdapter.getDefaultAdapter(context);
		}
		return null;
	}

	public static void enableDefaultDispatch(Activity activity) {
		if ((activity != null) && activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_NFC)) {
			// Single-top sends a tag that arrives while this activity is on top to the existing
			// instance, and cancel-current replaces an earlier pending intent with request code 1.
			PendingIntent pendingIntent = PendingIntent.getActivity(activity, 1, new Intent(activity, activity.getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_CANCEL_CURRENT);
			// Null filters and tech lists route every discovered tag to this activity.
			getNfcAdapter(activity).enableForegroundDispatch(activity, pendingIntent, null, null);
		}
	}

	public static void enableDispatch(Activity activity, PendingIntent pendingIntent) {
		if (pendingIntent != null) {
			if (getNfcAdapter(activity) != null) {
				log.debug("Enabling foreground dispatch for "+activity);
				getNfcAdapter(activity).enableForegroundDispatch(activity, pendingIntent, intentFilters, techLists);
			} else {
				log.warn("device has no NFC adapter");
			}
		} else {
			log.warn("Skipping enabling of foreground dispatch, since no pending intent is provided");
		}
	}

	public static void disableDispatch(Activity activity) {
		if (getNfcAdapter(activity) != null) {
			log.debug("Disabling foreground dispatch for "+activity);
			getNfcAdapter(activity).disableForegroundDispatch(activity);
		} else {
			log.warn("device has no NFC adapter");
		}
	}
}
