/*
 * Runnable that logs and then calls onChange(true) on the UI update listener given at
 * construction, so a UI refresh can be posted to run later.
 */
package at.ac.valvorix.diabcare.gui;

class DelayedUiUpdateRunnable implements Runnable {

    DelayedUiUpdateRunnable(final MainActivity.UiUpdateListener uiUpdateListener) {
        owner = uiUpdateListener;
    }

    final MainActivity.UiUpdateListener owner;

    @Override
    public void run() {
        MainActivity.LOGGER.debug("Triggering delayed UI update");
        owner.onChange(true);
    }

}
