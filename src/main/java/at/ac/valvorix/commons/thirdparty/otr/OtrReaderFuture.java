/*
 * Lazily builds the OtrReader for one connection key. It looks for its OAuth data first in the
 * preferences value, then at the service URL after starting a remote fetch, and then at the
 * generic URL. Remote results are handed to persistOAuthData under the OTR source name. The
 * pending generic fetch is cancelled once the service lookup yields data or the future is
 * cancelled. The built reader is cached in a volatile field and published as the shared OtrReader
 * instance. Both get variants follow these steps, and the timed one shares one time budget across
 * them.
 */
package at.ac.valvorix.commons.thirdparty.otr;

import android.content.Context;

import at.ac.valvorix.commons.thirdparty.ThirdPartyService;
import at.ac.valvorix.commons.thirdparty.oauth.OAuthData;
import at.ac.valvorix.commons.thirdparty.oauth.OAuthFetcher;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

final class OtrReaderFuture implements Future<ThirdPartyService> {

    final OAuthFetcher provider;
    final Context context;
    final String key;
    volatile OtrReader reader;
    /**
     * Set only by cancel and never cleared; it skips any lookup not yet started but does not stop
     * one already waiting.
     */
    volatile boolean cancelled;

    OtrReaderFuture(OAuthFetcher provider, Context context, String key) {
        this.provider = provider;
        this.context = context;
        this.key = key;
        this.reader = null;
        this.cancelled = false;
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        cancelled = true;
        // Always reports success and never interrupts, whatever mayInterruptIfRunning says.
        return true;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public boolean isDone() {
        // Done means a reader was built, so a failed construction leaves this false.
        return reader != null;
    }

    @Override
    public OtrReader get() throws InterruptedException, ExecutionException {
        OtrReader.logger.debug(".get()");
        if (reader != null) {
            return reader;
        }
        OAuthData oauthData = null;
        // When cancelled, every lookup is skipped and the reader is constructed with null OAuth
        // data.
        if (!cancelled) {
            OtrReader.logger.debug("Getting oauthdata to create the reader (prefs)");
            oauthData = provider.getResult(OtrReader.prefValue);
            if (oauthData == null && !cancelled) {
                provider.fetchOAuthData("otr");
                OtrReader.logger.debug("Getting oauthdata to create the reader (remote@service)");
                oauthData = provider.getResult(provider.buildServiceUrl("otr"));
                OtrReader.logger.debug("Got from service: " + oauthData);
                // The service result goes to persistOAuthData even when it is null, before the
                // code decides whether the generic URL is still needed.
                OtrReader.persistOAuthData(oauthData, OtrReader.sourceName);
                if (oauthData == null && !cancelled) {
                    OtrReader.logger.debug("Getting oauthdata to create the reader (remote@generic)");
                    oauthData = provider.getResult(provider.buildGenericUrl("otr"));
                    OtrReader.persistOAuthData(oauthData, OtrReader.sourceName);
                } else {
                    // Reached when the service lookup returned data or the future was cancelled.
                    provider.cancelFetch(provider.buildGenericUrl("otr"), true);
                }
            } else {
                OtrReader.logger.debug("already got oauthdata from local request");
            }
        }
        OtrReader.logger.debug("Creating service with oauthdata: " + oauthData);
        try {
            reader = new OtrReader(context, key, oauthData);
        } catch (OAuthData.OAuthDataException e) {
            OtrReader.logger.error(e.toString());
            // The checked OAuth error is wrapped so callers such as OtrFetchTask handle it like
            // any other failed get.
            throw new ExecutionException(e);
        }
        // The first successful get sets the shared OtrReader instance; later gets return this reader.
        OtrReader.setInstance(reader);
        return reader;
    }

    @Override
    public OtrReader get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
        OtrReader.logger.debug(".get({}, {})", timeout, unit.toString());
        if (reader != null) {
            return reader;
        }
        // One deadline covers the whole call, but the preferences lookup still gets the full
        // timeout. For example, with 9000 ms, if that lookup takes 2000 ms, the service lookup
        // gets about 7000 ms and the generic lookup gets whatever remains, which can be zero or
        // negative.
        final long deadline = System.nanoTime() + unit.toNanos(timeout);
        OAuthData oauthData = null;
        if (!cancelled) {
            OtrReader.logger.debug("Getting oauthdata to create the reader (prefs)");
            oauthData = provider.getResultWithTimeout(OtrReader.prefValue, timeout, unit);
            OtrReader.logger.debug("Got from local: " + oauthData);
            if (oauthData == null && !cancelled) {
                provider.fetchOAuthData("otr");
                OtrReader.logger.debug("Getting oauthdata to create the reader (remote@service)");
                oauthData = provider.getResultWithTimeout(provider.buildServiceUrl("otr"), deadline - System.nanoTime(), TimeUnit.NANOSECONDS);
                OtrReader.logger.debug("Got from service: " + oauthData);
                OtrReader.persistOAuthData(oauthData, OtrReader.sourceName);
                if (oauthData == null && !cancelled) {
                    OtrReader.logger.debug("Getting oauthdata to create the reader (remote@generic)");
                    oauthData = provider.getResultWithTimeout(provider.buildGenericUrl("otr"), deadline - System.nanoTime(), TimeUnit.NANOSECONDS);
                    OtrReader.persistOAuthData(oauthData, OtrReader.sourceName);
                } else {
                    provider.cancelFetch(provider.buildGenericUrl("otr"), true);
                }
            } else {
                OtrReader.logger.debug("already got oauthdata from local request");
            }
        }
        OtrReader.logger.debug("Creating service with oauthdata: " + oauthData);
        try {
            reader = new OtrReader(context, key, oauthData);
        } catch (OAuthData.OAuthDataException e) {
            OtrReader.logger.error(e.toString());
            throw new ExecutionException(e);
        }
        OtrReader.setInstance(reader);
        return reader;
    }
}
