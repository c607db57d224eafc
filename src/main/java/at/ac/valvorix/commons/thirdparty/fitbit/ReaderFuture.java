/*
 * Future that builds a FitbitSource from OAuth data on first request and then caches it. The first
 * get tries three sources in turn and stops at the first non-null result: the stored preference
 * value, then a service URL, then a generic URL. Data from each remote lookup is passed to
 * FitbitSource.persistOAuthData under FitbitSource.deviceKey. The source is then built and
 * registered through FitbitSource.setInstance. Later get calls return the cached source. cancel
 * only raises a flag that is checked before each lookup.
 */
package at.ac.valvorix.commons.thirdparty.fitbit;

import android.content.Context;

import at.ac.valvorix.commons.thirdparty.ThirdPartyService;
import at.ac.valvorix.commons.thirdparty.oauth.OAuthData;
import at.ac.valvorix.commons.thirdparty.oauth.OAuthFetcher;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

final class ReaderFuture implements Future<ThirdPartyService> {

  final OAuthFetcher oauthStore;
  final Context context;
  final String uuid;

  /**
   * Volatile so a source built on one thread is visible to isDone and get on others. It stays null
   * until a get succeeds.
   */
  volatile FitbitSource reader;

  volatile boolean cancelled;

  ReaderFuture(OAuthFetcher oauthStore, Context context, String uuid) {
    this.oauthStore = oauthStore;
    this.context = context;
    this.uuid = uuid;
    this.reader = null;
    this.cancelled = false;
  }

  /**
   * Always reports success and never interrupts a lookup in progress. The flag only keeps later
   * lookups from starting.
   */
  @Override public boolean cancel(boolean mayInterruptIfRunning) {
    cancelled = true;
    return true;
  }

  @Override public boolean isCancelled() {
    return cancelled;
  }

  /**
   * Done means a source has been built; cancellation alone never makes this true.
   */
  @Override public boolean isDone() {
    return reader != null;
  }

  @Override public FitbitSource get()
      throws InterruptedException, ExecutionException {
    FitbitSource.logger.debug(".get()");
    if (reader != null) {
      return reader;
    }
    // If cancelled before any lookup, data stays null and the source is still built with it.
    OAuthData data = null;

    if (!cancelled) {
      FitbitSource.logger.debug("Getting oauthdata to create the reader (prefs)");
      data = oauthStore.getResult(FitbitSource.prefValue);
      if (data == null && !cancelled) {
        // Starts the remote fetch before waiting on the service URL result.
        oauthStore.fetchOAuthData("fitbit");
        FitbitSource.logger.debug("Getting oauthdata to create the reader (remote@service)");
        data = oauthStore.getResult(oauthStore.buildServiceUrl("fitbit"));
        FitbitSource.logger.debug("Got from service: " + data);
        FitbitSource.persistOAuthData(data, FitbitSource.deviceKey);

        // If the service lookup returned data or the future was cancelled, the pending generic-URL
        // fetch is cancelled instead of awaited.
        if (data == null && !cancelled) {
          FitbitSource.logger.debug("Getting oauthdata to create the reader (remote@generic)");
          data = oauthStore.getResult(oauthStore.buildGenericUrl("fitbit"));
          FitbitSource.persistOAuthData(data, FitbitSource.deviceKey);
        } else
          oauthStore.cancelFetch(oauthStore.buildGenericUrl("fitbit"), true);
      } else {
        FitbitSource.logger.debug("already got oauthdata from local request");
      }
    }

    FitbitSource.logger.debug("Creating service with oauthdata: " + data);

    // A constructor failure is wrapped in ExecutionException and leaves reader null. A later get
    // then repeats every lookup.
    try {
      reader = new FitbitSource(context, uuid, data);
    } catch (OAuthData.OAuthDataException e) {
      FitbitSource.logger.error(e.toString());
      throw new ExecutionException(e);
    }

    FitbitSource.setInstance(reader);

    return reader;
  }

  /**
   * The up to three lookups share one deadline, so the call waits about the given timeout at most
   * before the reader is built.
   */
  @Override public FitbitSource get(long timeout, TimeUnit unit)
      throws InterruptedException, ExecutionException, TimeoutException {
    FitbitSource.logger.debug(".get({}, {})", timeout, unit.toString());
    if (reader != null) {
      return reader;
    }
    OAuthData data = null;
    // The deadline is taken before any lookup, but the preference lookup gets the whole timeout.
    // With 9000 ms, if that lookup takes 2000 ms, the service lookup gets about 7000 ms. The
    // generic lookup then gets whatever remains.
    final long deadline = System.nanoTime() + unit.toNanos(timeout);

    if (!cancelled) {
      FitbitSource.logger.debug("Getting oauthdata to create the reader (prefs)");
      data = oauthStore.getResultWithTimeout(FitbitSource.prefValue, timeout, unit);
      FitbitSource.logger.debug("Got from local: " + data);
      if (data == null && !cancelled) {
        oauthStore.fetchOAuthData("fitbit");
        FitbitSource.logger.debug("Getting oauthdata to create the reader (remote@service)");
        data = oauthStore.getResultWithTimeout(oauthStore.buildServiceUrl("fitbit"), deadline - System.nanoTime(), TimeUnit.NANOSECONDS);
        FitbitSource.logger.debug("Got from service: " + data);
        FitbitSource.persistOAuthData(data, FitbitSource.deviceKey);
        if (data == null && !cancelled) {
          FitbitSource.logger.debug("Getting oauthdata to create the reader (remote@generic)");
          data = oauthStore.getResultWithTimeout(oauthStore.buildGenericUrl("fitbit"), deadline - System.nanoTime(), TimeUnit.NANOSECONDS);
          FitbitSource.persistOAuthData(data, FitbitSource.deviceKey);
        } else
          oauthStore.cancelFetch(oauthStore.buildGenericUrl("fitbit"), true);
      } else {
        FitbitSource.logger.debug("already got oauthdata from local request");
      }
    }

    FitbitSource.logger.debug("Creating service with oauthdata: " + data);

    try {
      // The same wrapping as in get() applies here, and the built source is cached and registered
      // the same way.
      reader = new FitbitSource(context, uuid, data);
    } catch (OAuthData.OAuthDataException e) {
      FitbitSource.logger.error(e.toString());
      throw new ExecutionException(e);
    }

    FitbitSource.setInstance(reader);

    return reader;
  }
}
