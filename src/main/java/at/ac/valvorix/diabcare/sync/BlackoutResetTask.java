package at.ac.valvorix.diabcare.sync;

/**
 * Ends the blackout period of {@link ObservationSyncAdapter#requestSync} after a fixed delay, so
 * that unforced sync requests go through again.
 */
class BlackoutResetTask implements Runnable {

    /**
     * Length of the blackout period after a sync request.
     */
    static final long BLACKOUT_MILLIS = 30 * 1000L;

    @Override
    public void run() {
        try {
            Thread.sleep(BLACKOUT_MILLIS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        ObservationSyncAdapter.logger.debug("Blackout period over");
        ObservationSyncAdapter.inBlackout = false;
    }
}
