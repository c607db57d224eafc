/*
 * Declares no methods, so implementers such as DailyMsmtCounter share only the type.
 */
package at.ac.valvorix.diabcare.gui.counter;

public interface MsmtCounter
{

}
