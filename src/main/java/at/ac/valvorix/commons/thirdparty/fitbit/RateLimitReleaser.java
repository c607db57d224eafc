/*
 * Runnable that, when run, clears the shared static FitbitSource.rateLimited flag and logs the
 * release.
 */
package at.ac.valvorix.commons.thirdparty.fitbit;

class RateLimitReleaser implements Runnable {

  final FitbitSource owner;

  RateLimitReleaser(FitbitSource owner) {
    this.owner = owner;
  }

  @Override public void run() {
    FitbitSource.logger.debug("Releasing rate limit lock");
    FitbitSource.rateLimited = false;
  }
}
