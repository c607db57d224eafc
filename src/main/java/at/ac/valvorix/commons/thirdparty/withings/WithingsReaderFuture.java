/*
 * Builds a WithingsReader on demand, as the Future that WithingsReader.submitReader returns. get
 * takes the first non-null OAuthData from three sources tried in order: the local prefs lookup
 * started by submitReader, a remote service URL, then a generic URL. Remote results are persisted.
 * After one get succeeds, the reader is kept and every later get returns it at once. cancel only
 * sets a flag that get checks between sources.
 */
package at.ac.valvorix.commons.thirdparty.withings;

import android.content.Context;

import at.ac.valvorix.commons.thirdparty.ThirdPartyService;
import at.ac.valvorix.commons.thirdparty.oauth.OAuthData;
import at.ac.valvorix.commons.thirdparty.oauth.OAuthFetcher;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Lightweight future for withings reader
 *
 */
final class WithingsReaderFuture implements Future<ThirdPartyService> {
    final OAuthFetcher source;
    final Context context;
    final String msmtType;

    /**
     * Null until a get succeeds; a get that throws leaves it null, so isDone stays false.
     */
    volatile WithingsReader reader;
    volatile boolean cancelled;


    WithingsReaderFuture(OAuthFetcher source, Context context, String msmtType) {
        this.source = source;
        this.context = context;
        this.msmtType = msmtType;

        this.reader = null;
        this.cancelled = false;
    }


    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        // The flag only skips the lookups that have not started yet. If it is set before the first
        // lookup, oauthData stays null, the WithingsReader constructor throws and get reports an
        // ExecutionException.
        cancelled = true;
        return true;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public boolean isDone() {
        return reader != null;
    }

    @Override
    public WithingsReader get() throws InterruptedException, ExecutionException {
        WithingsReader.LOGGER.debug(".get()");
        if (reader != null) {
            return reader;
        }

        OAuthData oauthData = null;
        if (!cancelled) {
            WithingsReader.LOGGER.debug("Getting oauthdata to create the reader (prefs)");
            // The key is the one written by the most recent submitReader call.
            oauthData = source.getResult(WithingsReader.cachedOauthValue);

            if (oauthData == null && ! cancelled) {
                // The remote fetch is started before its result is awaited through the service
                // URL.
                source.fetchOAuthData("withings");

                WithingsReader.LOGGER.debug("Getting oauthdata to create the reader (remote@service)");
                oauthData = source.getResult(source.buildServiceUrl("withings"));
                WithingsReader.LOGGER.debug("Got from service: " + oauthData);
                // The service result is persisted whether or not it is null.
                ThirdPartyService.persistOAuthData(oauthData, WithingsReader.withingsPath);

                if (oauthData == null && ! cancelled) {
                    WithingsReader.LOGGER.debug("Getting oauthdata to create the reader (remote@generic)");
                    oauthData = source.getResult(source.buildGenericUrl("withings"));
                    ThirdPartyService.persistOAuthData(oauthData, WithingsReader.withingsPath);
                }
                else {
                    // Reached when the service delivered data or the future was cancelled; either
                    // way the generic fetch is no longer needed and is cancelled.
                    source.cancelFetch(source.buildGenericUrl("withings"), true);
                }
            }
            else {
                WithingsReader.LOGGER.debug("already got oauthdata from local request");
            }
        }


        WithingsReader.LOGGER.debug("Creating service with oauthdata: " + oauthData);
        try {
            // Fails when all three sources returned null or a cancel skipped them.
            reader = new WithingsReader(context, msmtType, oauthData);
        } catch (OAuthData.OAuthDataException ex) {
            WithingsReader.LOGGER.error(ex.toString());
            throw new ExecutionException(ex);
        }
        // The first successful get sets the shared WithingsReader instance; later gets return this reader.
        WithingsReader.setInstance(reader);
        return reader;
    }

    /**
     * Same sequence as get(), but the up to three lookups share one deadline of the given timeout.
     */
    @Override
    public WithingsReader get(long timeout, TimeUnit unit)
            throws InterruptedException, ExecutionException, TimeoutException {

        WithingsReader.LOGGER.debug(".get({}, {})", timeout, unit.toString());
        if (reader != null) {
            return reader;
        }

        OAuthData oauthData = null;
        // The deadline is fixed before the first lookup, and the later lookups get what remains.
        // With a 9000 ms timeout and a local lookup that takes 3000 ms, the service lookup gets
        // about 6000 ms.
        final long deadline = System.nanoTime() + unit.toNanos(timeout);
        if (!cancelled) {
            WithingsReader.LOGGER.debug("Getting oauthdata to create the reader (prefs)");
            // The local lookup is given the full timeout.
            oauthData = source.getResultWithTimeout(WithingsReader.cachedOauthValue, timeout, unit);
            WithingsReader.LOGGER.debug("Got from local: " + oauthData);

            if (oauthData == null && ! cancelled) {
                source.fetchOAuthData("withings");

                WithingsReader.LOGGER.debug("Getting oauthdata to create the reader (remote@service)");
                oauthData = source.getResultWithTimeout(source.buildServiceUrl("withings"), deadline - System.nanoTime(), TimeUnit.NANOSECONDS);
                WithingsReader.LOGGER.debug("Got from service: " + oauthData);
                ThirdPartyService.persistOAuthData(oauthData, WithingsReader.withingsPath);

                if (oauthData == null && ! cancelled) {
                    WithingsReader.LOGGER.debug("Getting oauthdata to create the reader (remote@generic)");
                    oauthData = source.getResultWithTimeout(source.buildGenericUrl("withings"), deadline - System.nanoTime(), TimeUnit.NANOSECONDS);
                    ThirdPartyService.persistOAuthData(oauthData, WithingsReader.withingsPath);
                }
                else {
                    // As in get(), data from the service or a cancel makes the generic fetch
                    // unnecessary.
                    source.cancelFetch(source.buildGenericUrl("withings"), true);
                }
            }
            else {
                WithingsReader.LOGGER.debug("already got oauthdata from local request");
            }
        }


        WithingsReader.LOGGER.debug("Creating service with oauthdata: " + oauthData);
        try {
            reader = new WithingsReader(context, msmtType, oauthData);
        } catch (OAuthData.OAuthDataException ex) {
            WithingsReader.LOGGER.error(ex.toString());
            throw new ExecutionException(ex);
        }
        WithingsReader.setInstance(reader);
        return reader;
    }
}
