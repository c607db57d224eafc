/*
 * Marker interface with no methods, implemented by DailyObservationDecorator.
 */
package at.ac.valvorix.commons.gui.decorator;

public interface Decorator {
}
