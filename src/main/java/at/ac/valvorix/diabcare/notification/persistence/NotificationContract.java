/*
 * Extends the shared notification contract with this app's provider authority URI and a
 * notification table URI, built by appending one path segment to that base.
 */
package at.ac.valvorix.diabcare.notification.persistence;

import android.net.Uri;

public class NotificationContract extends at.ac.valvorix.commons.notification.store.NotificationContract {

	public static final Uri CONTENT_URI = Uri.parse("content://at.ac.valvorix.herzmobil2.notificationprovider");
	
	public static class NotificationEntry extends NotificationColumnsImpl {	
		public static final Uri CONTENT_URI = 
				NotificationContract.CONTENT_URI.buildUpon().appendPath("notification").build();
	}
	
}
