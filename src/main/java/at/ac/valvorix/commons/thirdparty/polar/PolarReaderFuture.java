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
 * This future builds a PolarReader only when get is called. Every get call runs the token lookups
 * again and creates a new reader.
 */
final class PolarReaderFuture implements Future<ThirdPartyService> {
        final OAuthFetcher oauthSource;
        final Context context ;
        final String serviceName;
        PolarReader reader;
        boolean cancelled;

        PolarReaderFuture(OAuthFetcher source, Context context, String serviceName) {
            this.oauthSource = source;
            this.context = context;
            this.serviceName = serviceName;
            this.reader = null;
            cancelled = false;
        }

        @Override
        public boolean cancel(boolean mayInterruptIfRunning) {
            // This only sets a flag and interrupts nothing. get checks it before each lookup
            // stage.
            cancelled = true;
            return true;
        }

        @Override
        public boolean isCancelled() {
            return cancelled;
        }

        @Override
        public boolean isDone() {
            // This becomes true only after a get call has built a reader.
            return (reader !=null);
        }

        @Override
        public PolarReader get() throws InterruptedException, ExecutionException {
            PolarReader.LOG.debug(".get()");
            OAuthData token = null;
            // Lookup order is stored preferences, then the service URL, then the generic URL. Each
            // stage runs only while the token is still null and the future is not cancelled. When
            // cancelled, the reader is built with whatever token was found so far.
            if (!cancelled) {
                PolarReader.LOG.debug("Getting oauthdata to create the reader (prefs)");
                token = oauthSource.getResult(PolarReader.prefsPath);

                if ((token == null) && (!cancelled)) {
                    oauthSource.fetchOAuthData("polar");
                    PolarReader.LOG.debug("Getting oauthdata to create the reader (remote@service)");
                    token = oauthSource.getResult(oauthSource.buildServiceUrl("polar"));
                    PolarReader.LOG.debug("Got from service: "+token);
                    PolarReader.persistOAuthData(token, PolarReader.providerName);
                    if ((token == null) && (!cancelled)) {
                        PolarReader.LOG.debug("Getting oauthdata to create the reader (remote@generic)");
                        token = oauthSource.getResult(oauthSource.buildGenericUrl("polar"));

                        PolarReader.persistOAuthData(token, PolarReader.providerName);
                    } else {
                        // This is reached when the service gave a token or the future was
                        // cancelled, so the generic-URL fetch is cancelled.
                        oauthSource.cancelFetch(oauthSource.buildGenericUrl("polar"), true);
                    }
                } else {
                    PolarReader.LOG.debug("already got oauthdata from local request");
                }
            }
            PolarReader.LOG.debug("Creating service with oauthdata: "+token);

            try {
                reader = new PolarReader(context, serviceName, token);
            } catch (OAuthData.OAuthDataException e) {
                PolarReader.LOG.error(e.toString());
                // Wrapping the error keeps the Future contract, so callers handle only
                // ExecutionException.
                throw new ExecutionException(e);
            }

            // AccessTokenTask later reads the reader through PolarReader.getInstance, so it must
            // be registered here.
            PolarReader.setInstance(reader);

            return reader;

        }

        @Override
        public PolarReader get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
            PolarReader.LOG.debug(".get({}, {})", timeout, unit.toString());
            OAuthData token = null;
            if (!cancelled) {
                PolarReader.LOG.debug("Getting oauthdata to create the reader (prefs)");
                token = oauthSource.getResultWithTimeout(PolarReader.prefsPath, timeout, unit);
                PolarReader.LOG.debug("Got from local: "+token);
                if ((token == null) && (!cancelled)) {
                    oauthSource.fetchOAuthData("polar");
                    PolarReader.LOG.debug("Getting oauthdata to create the reader (remote@service)");
                    token = oauthSource.getResultWithTimeout(oauthSource.buildServiceUrl("polar"),
                            timeout, unit);
                    PolarReader.LOG.debug("Got from service: "+token);
                    PolarReader.persistOAuthData(token, PolarReader.providerName);
                    if ((token == null) && (!cancelled)) {
                        PolarReader.LOG.debug("Getting oauthdata to create the reader (remote@generic)");
                        token = oauthSource.getResultWithTimeout(oauthSource.buildGenericUrl("polar"), timeout, unit);

                        PolarReader.persistOAuthData(token, PolarReader.providerName);
                    } else {
                        oauthSource.cancelFetch(oauthSource.buildGenericUrl("polar"),true);
                    }
                } else {
                    PolarReader.LOG.debug("already got oauthdata from local request");
                }
            }
            PolarReader.LOG.debug("Creating service with oauthdata: "+token);
            try {
                reader = new PolarReader(context, serviceName, token);
            } catch (OAuthData.OAuthDataException e) {
                PolarReader.LOG.error(e.toString());
                throw new ExecutionException(e);
            }

            PolarReader.setInstance(reader);

            return reader;
        }
    }
