/*
 * Logs and clears the static OtrReader.rateLimited flag when run, lifting the rate-limit lock
 * shared by all readers.
 */
package at.ac.valvorix.commons.thirdparty.otr;

class RateLimitReleaser implements Runnable {

    final OtrReader reader;

    RateLimitReleaser(OtrReader reader) {
        this.reader = reader;
    }

    @Override
    public void run() {
        OtrReader.logger.debug("Releasing rate limit lock");
        OtrReader.rateLimited = false;
    }
}
