/*
 * Callback through which a dialog reports, by name, that it paused.
 */
package at.ac.valvorix.commons.droid.gui;

public interface DialogPauseListener {
    void pauseDialog(String dialogName);
}
