/*
 * Builds a PolarIntegration lazily behind the Future interface. On the first get, OAuth data is
 * looked up in this order: local preferences, the service-specific remote URL, then the generic
 * remote URL. Each remote result is persisted, and the resulting reader is cached and registered
 * as the PolarIntegration instance. Once a reader exists, every later get returns it immediately.
 * The cancelled flag only stops further lookup steps.
 */
package at.ac.valvorix.commons.thirdparty.polar;

import android.content.Context;

import at.ac.valvorix.commons.thirdparty.ThirdPartyService;
import at.ac.valvorix.commons.thirdparty.oauth.OAuthData;
import at.ac.valvorix.commons.thirdparty.oauth.OAuthFetcher;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * This future builds a PolarIntegration only when get is called. Once a get has built the reader,
 * later get calls return that reader.
 */
final class PolarReaderFuture implements Future<ThirdPartyService> {
        final OAuthFetcher oauthSource;
        final Context context ;
        final String serviceName;
        /**
         * Both fields are volatile so a reader or cancel flag set on one thread is visible to get
         * on another.
         */
        volatile PolarIntegration reader;
        volatile boolean cancelled;

        PolarReaderFuture(OAuthFetcher source, Context context, String serviceName) {
            this.oauthSource = source;
            this.context = context;
            this.serviceName = serviceName;
            this.reader = null;
            cancelled = false;
        }

        @Override
        public boolean cancel(boolean mayInterruptIfRunning) {
            // Cancelling only sets the flag and never interrupts a running lookup. It always
            // reports success.
            cancelled = true;
            return true;
        }

        @Override
        public boolean isCancelled() {
            return cancelled;
        }

        @Override
        public boolean isDone() {
            // Done means a reader was built. A cancelled future with no reader reports not done.
            return (reader !=null);
        }

        @Override
        public PolarIntegration get() throws InterruptedException, ExecutionException {
            PolarIntegration.logger.debug(".get()");
            if (reader != null) {
                return reader;
            }
            OAuthData token = null;
            if (!cancelled) {
                PolarIntegration.logger.debug("Getting oauthdata to create the reader (prefs)");
                token = oauthSource.getResult(PolarIntegration.prefsPath);

                // The remote service lookup runs only when preferences gave no data and the future
                // is not cancelled.
                if ((token == null) && (!cancelled)) {
                    oauthSource.fetchOAuthData("polar");
                    PolarIntegration.logger.debug("Getting oauthdata to create the reader (remote@service)");
                    token = oauthSource.getResult(oauthSource.buildServiceUrl("polar"));
                    PolarIntegration.logger.debug("Got from service: "+token);
                    // Persisting happens even when the service returned null.
                    PolarIntegration.persistOAuthData(token, PolarIntegration.providerName);
                    if ((token == null) && (!cancelled)) {
                        PolarIntegration.logger.debug("Getting oauthdata to create the reader (remote@generic)");
                        token = oauthSource.getResult(oauthSource.buildGenericUrl("polar"));

                        PolarIntegration.persistOAuthData(token, PolarIntegration.providerName);
                    } else {
                        // The generic fetch is cancelled once the service returned data, or when
                        // the future was cancelled in the meantime.
                        oauthSource.cancelFetch(oauthSource.buildGenericUrl("polar"), true);
                    }
                } else {
                    PolarIntegration.logger.debug("already got oauthdata from local request");
                }
            }
            PolarIntegration.logger.debug("Creating service with oauthdata: "+token);

            try {
                // If the future was cancelled before any lookup, token stays null and the reader
                // is still constructed with it. A rejected token surfaces as an
                // ExecutionException.
                reader = new PolarIntegration(context, serviceName, token);
            } catch (OAuthData.OAuthDataException e) {
                PolarIntegration.logger.error(e.toString());
                throw new ExecutionException(e);
            }

            // AccessTokenTask later reads the reader through PolarIntegration.getInstance, so it must
            // be registered here.
            PolarIntegration.setInstance(reader);

            return reader;

        }

        @Override
        public PolarIntegration get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
            PolarIntegration.logger.debug(".get({}, {})", timeout, unit.toString());
            if (reader != null) {
                return reader;
            }
            // One deadline covers all three lookups. The preferences lookup gets the full timeout,
            // and each remote lookup gets only what remains, clamped to zero. For example, with
            // 9000 ms where preferences took 2000 ms, the service lookup gets about 7000 ms.
            final long deadline = System.nanoTime() + unit.toNanos(timeout);
            OAuthData token = null;
            if (!cancelled) {
                PolarIntegration.logger.debug("Getting oauthdata to create the reader (prefs)");
                token = oauthSource.getResultWithTimeout(PolarIntegration.prefsPath, timeout, unit);
                PolarIntegration.logger.debug("Got from local: "+token);
                if ((token == null) && (!cancelled)) {
                    oauthSource.fetchOAuthData("polar");
                    PolarIntegration.logger.debug("Getting oauthdata to create the reader (remote@service)");
                    token = oauthSource.getResultWithTimeout(oauthSource.buildServiceUrl("polar"),
                            Math.max(0L, deadline - System.nanoTime()), TimeUnit.NANOSECONDS);
                    PolarIntegration.logger.debug("Got from service: "+token);
                    PolarIntegration.persistOAuthData(token, PolarIntegration.providerName);
                    if ((token == null) && (!cancelled)) {
                        PolarIntegration.logger.debug("Getting oauthdata to create the reader (remote@generic)");
                        token = oauthSource.getResultWithTimeout(oauthSource.buildGenericUrl("polar"),
                                Math.max(0L, deadline - System.nanoTime()), TimeUnit.NANOSECONDS);

                        PolarIntegration.persistOAuthData(token, PolarIntegration.providerName);
                    } else {
                        oauthSource.cancelFetch(oauthSource.buildGenericUrl("polar"),true);
                    }
                } else {
                    PolarIntegration.logger.debug("already got oauthdata from local request");
                }
            }
            PolarIntegration.logger.debug("Creating service with oauthdata: "+token);
            try {
                reader = new PolarIntegration(context, serviceName, token);
            } catch (OAuthData.OAuthDataException e) {
                PolarIntegration.logger.error(e.toString());
                throw new ExecutionException(e);
            }

            // The reader is registered globally on this timed path too, so AccessTokenTask can
            // find it.
            PolarIntegration.setInstance(reader);

            return reader;
        }
    }
