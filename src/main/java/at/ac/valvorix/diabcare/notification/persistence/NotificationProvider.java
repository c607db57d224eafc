/*
 * Gives the shared notification provider a public no-argument constructor with a fixed authority.
 */
package at.ac.valvorix.diabcare.notification.persistence;

public class NotificationProvider extends at.ac.valvorix.commons.notification.store.NotificationProvider {
    public NotificationProvider() {
		super("at.ac.valvorix.herzmobil2.notificationprovider");
	} 
}
