package at.ac.valvorix.commons.droid.gui;

/**
 * Marker interface implemented by {@link DialogDispatcher}.
 */

public interface DialogEvents {


}
