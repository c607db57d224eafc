/*
 * Fetches activity, sleep and heart-rate data for one Fitbit user from the Fitbit web API and
 * turns it into Measurement objects. fetchMeasurements decodes the stored connection into an
 * access token and user id. It walks back day by day, sending an activity request and then a sleep
 * request for each day, and then sends one heart-rate request for today. Each response goes
 * through parseResponse, which builds measurements or throws ServiceException on 401 or 429. A 401
 * refreshes and persists the token and starts a new FitbitReaderTask. A 429 sets the shared static
 * rateLimited flag until RateLimitReleaser clears it. The static instance, prefValue and
 * rateLimited fields are shared across instances, while nfcSession and complete are per-fetch
 * state used by parseResponse.
 */
package at.ac.valvorix.commons.thirdparty.fitbit;

import android.annotation.TargetApi;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import at.ac.valvorix.commons.ble.provider.SrcDevMgmtContract;
import at.ac.valvorix.commons.droid.analytics.PiwikAnalytics;
import at.ac.valvorix.commons.measurement.Measurement;
import at.ac.valvorix.commons.measurement.measurementhelpers.MdcDevSpecProfileVndAitActivitySummary;
import at.ac.valvorix.commons.measurement.measurementhelpers.MdcDevSpecProfileVndAitHeartRateSummary;
import at.ac.valvorix.commons.measurement.measurementhelpers.MdcDevSpecProfileVndAitSleepSummary;
import at.ac.valvorix.commons.measurement.measurementhelpers.MdcDevSpecProfileVndAitStepcounter;
import at.ac.valvorix.commons.measurement.measurementhelpers.MeasurementHelper;
import at.ac.valvorix.commons.thirdparty.ThirdPartyService;
import at.ac.valvorix.commons.thirdparty.oauth.EncodedToken;
import at.ac.valvorix.commons.thirdparty.oauth.OAuthData;
import at.ac.valvorix.commons.thirdparty.oauth.OAuthFetcher;
import at.ac.valvorix.commons.thirdparty.oauth.OAuthLoader;
import app.bradatec.config.AppContext;
import app.crypto.SecretCipher;
import app.device.X73DeviceInfo;
import app.device.profile.DeviceConfig;
import app.observation.db.QueryHelper;
import com.github.scribejava.core.model.OAuthRequest;
import com.github.scribejava.core.model.Response;
import com.github.scribejava.core.model.Verb;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FitbitSource extends ThirdPartyService {

    final static Logger logger = LoggerFactory.getLogger(FitbitSource.class);

    /**
     * Used as the last path segment of the preferences URI in submitPrefReader.
     */
    final static String deviceKey = OAuthLoader.toJsonFileName("fitbit");

    /**
     * Guards instance; setInstance and getInstance also synchronize on the class, and both take
     * the two locks in the same order.
     */
    private static final Object lock = new Object();

    private static volatile FitbitSource instance;
    /* package */ static String prefValue;
    /* package */ static boolean rateLimited = false;
    /**
     * Fixed to AUTH_CODE, so getParams never adds the IMPLICIT-only expires_in parameter and the
     * service is always built for this flow.
     */
    private static final FitbitOAuthApi.OAuthFlow authType = FitbitOAuthApi.OAuthFlow.AUTH_CODE;

    /**
     * Built once in the constructor and returned by getService; every request in fetchMeasurements
     * is signed and executed through it.
     */
    private final com.github.scribejava.core.oauth.OAuth20Service oauthService;

    public static synchronized void setInstance(FitbitSource instance) {
        synchronized (lock) {
            FitbitSource.instance = instance;
        }
    }

    public static synchronized FitbitSource getInstance() {
        synchronized (lock) {
            return instance;
        }
    }

    /**
     * Checked only at the top of each day iteration, so cancelling takes effect between days,
     * never in the middle of a request.
     */
    private boolean isCancelled() {
        return canceller.isCancelled();
    }

    @Override
    public String toString() {
        return super.toString() + "_" + this.serviceName;
    }

    /* package */ FitbitSource(Context context, final String msmtType, OAuthData data) throws OAuthData.OAuthDataException {
        super(msmtType);


        // Rejects missing credentials before any builder is created, so an instance always has a
        // configured oauthService.
        if (data == null) {
            throw new OAuthData.OAuthDataException("No Fitbit OAuth data is available - cannot integrate with Fitbit");
        }

        final com.github.scribejava.core.builder.ServiceBuilder configBuilder = new com.github.scribejava.core.builder.ServiceBuilder(data.getClientId());

        configBuilder.apiSecret(data.getClientSecret());
        configBuilder.callback(data.getCallbackUrl());
        configBuilder.scope(data.getScope());

        // The api object chosen here also provides the token extractor that persistToken casts to
        // FitbitTokenExtractor to read the user id.
        this.oauthService = configBuilder.build(FitbitOAuthApi.withFlow(authType));
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public Collection<Measurement> fetchMeasurements(final String connection) {

        // The connection string is an encrypted EncodedToken; its extra field carries the Fitbit
        // user id that every URL below is built from.
        final EncodedToken token = EncodedToken.decode(connection, SecretCipher.getInstance(AppContext.getContext()));
        // fetch actual data from third party source.

        logger.debug("Retrieving Fitbit data for: " + token.getExtra());

        final com.github.scribejava.core.model.OAuth2AccessToken accessToken = token.getToken();
        final String fitbitUserId = token.getExtra();
        final Collection<Measurement> result = new ArrayList<>();

        // Must be set before any parseResponse call, because parseResponse and
        // createActivitySummary pass it to every measurement factory.
        nfcSession = X73DeviceInfo.create(fitbitUserId, "Fitbit");

        // Days are requested from numDays ago down to 1 day ago, so today is not part of the loop;
        // with 3 the loop asks for days 3, 2 and 1, and with 0 or less it sends no daily requests.
        final int numDays = getConfigValue();

        logger.debug("Will fetch the last {} days", numDays);

        // Reset for this fetch; parseResponse sets it to true after any successful response, even
        // one that yields no measurements.
        this.complete = false;

        final com.github.scribejava.core.oauth.OAuth20Service oauthService = getService();

        final String devicesUrl = String.format(Locale.US, "https://api.fitbit.com/1/user/%s/devices.json", fitbitUserId);
        final OAuthRequest devicesRequest = new OAuthRequest(Verb.GET, devicesUrl);

        // The devices call only logs its result; a failure is logged and the daily fetching still
        // goes ahead.
        oauthService.signRequest(accessToken, devicesRequest);

        try {
            final Response devicesResponse = oauthService.execute(devicesRequest);

            if (devicesResponse.isSuccessful()) {
                logger.debug("Got devices: " + devicesResponse.getBody());
            } else {
                logger.error("Not allowed to list devices - missing settings scope");
            }
        } catch (InterruptedException | ExecutionException | IOException e) {
            logger.error("Couldn't get the devices for fitbit user: " + e);
        }

        for (int i = numDays; i > 0; i--) {

            if (isCancelled()) {
                logger.debug("We are cancelled - breaking fetching days loop");
                break;
            }


            final Calendar day = getDaysAgoCalendar(i);
            // Holds a 401 or 429 raised by either the activity or the sleep request, so that it is
            // handled once, after both requests for the day.
            ServiceException ex = null;

            logger.debug("Executing fetch data request for " + dateFormat.format(day.getTime()));

            try {
                /* First we check if the given type is required at all */

                List<String> enabledIds = DeviceConfig.filterEnabledTags(MdcDevSpecProfileVndAitActivitySummary.MSMT_TYPE,
                        MdcDevSpecProfileVndAitHeartRateSummary.MSMT_TYPE,
                        MdcDevSpecProfileVndAitStepcounter.MSMT_TYPE);
                // InterruptedException is used here only as a jump to the outer catch, which
                // ignores it, so the activity request for this day is skipped and the sleep
                // request still runs.
                if (enabledIds.isEmpty()) {
                    logger.warn("No profile suitable for activity response enabled - ignoring");
                    /* we break out of the main processing here intentionally */
                    throw new InterruptedException("There is no profile for the activity response");
                }
                // Drops types already recorded for this day; if all are recorded, no request is
                // sent, which spares calls against the rate limit.
                enabledIds = QueryHelper.excludeRecordedTypes(enabledIds, day);

                if (enabledIds.isEmpty()) {
                    logger.debug("Got all msmts for given day already");
                    throw new InterruptedException("we already got all the msmts for given type");
                }

                final String activityUrl = String.format(Locale.US, "https://api.fitbit.com/1/user/%s/activities/date/%s.json", fitbitUserId, dateFormat.format(day.getTime()));
                final OAuthRequest request = new OAuthRequest(Verb.GET, activityUrl);

                oauthService.signRequest(accessToken, request);

                try {
                    // Transport and JSON errors are logged and the loop moves on, but a
                    // ServiceException from parseResponse skips these catches and reaches the
                    // outer handler.
                    result.addAll(parseResponse(request, oauthService.execute(request), day));
                } catch (InterruptedException e) {
                    logger.error("Got interrupted while getting activity data from fitbit: " + e);
                } catch (ExecutionException e) {
                    logger.error("Couldn't execute getting activity data from fitbit: " + e);
                } catch (IOException e) {
                    logger.error("IOE while getting activity data from fitbit: " + e);
                } catch (JSONException e) {
                    logger.error("Invalid activity data json from fitbit: " + e);
                }

            } catch (ServiceException e) {
                ex = e;
            } catch (InterruptedException e) {
                /* just a simple break out plan */
            }

            /* the sleep data is only requested if the activity request did not fail with a service error */
            if (ex == null) {
                try {
                    /* First we check if the given type is required at all */
                    List<String> enabledIds = DeviceConfig.filterEnabledTags(MdcDevSpecProfileVndAitSleepSummary.MSMT_TYPE);
                    if (enabledIds.isEmpty()) {
                        logger.warn("No profile suitable for sleep response enabled - ignoring");
                        /* we break out of the main processing here intentionally */
                        throw new InterruptedException("There is no profile for the activity response");
                    }
                    enabledIds = QueryHelper.excludeRecordedTypes(enabledIds, day);

                    if (enabledIds.isEmpty()) {
                        logger.debug("Got all msmts (sleepsummary) for given day already");
                        throw new InterruptedException("we already got all the msmts for given type");
                    }

                    // The sleep URL contains "sleep" and not "activities", which is what routes
                    // its response to the sleep branch of parseResponse.
                    final String sleepUrl = String.format(Locale.US, "https://api.fitbit.com/1.2/user/%s/sleep/date/%s.json", fitbitUserId, dateFormat.format(day.getTime()));
                    final OAuthRequest sleepRequest = new OAuthRequest(Verb.GET, sleepUrl);

                    oauthService.signRequest(accessToken, sleepRequest);

                    try {
                        result.addAll(parseResponse(sleepRequest, oauthService.execute(sleepRequest), day));
                    } catch (InterruptedException e) {
                        logger.error("Got interrupted while getting sleep data from fitbit: " + e);
                    } catch (ExecutionException e) {
                        logger.error("Couldn't execute getting sleep data from fitbit: " + e);
                    } catch (IOException e) {
                        logger.error("IOE while getting sleep data from fitbit: " + e);
                    } catch (JSONException e) {
                        logger.error("Invalid sleep data json from fitbit: " + e);
                    }
                } catch (ServiceException e) {
                    ex = e;
                } catch (InterruptedException e) {
                    /* just a simple break out plan */
                }
            }

            if (ex != null) {
                // Only 401 and 429 are acted on; for any other status the loop simply continues
                // with the next day.
                switch (((ServiceException) ex).statusCode) {
                    case 401:
                        /* our token has expired */
                        logger.warn("Fetch fitbit data - unauthorized - will refresh our access token");

                        final String token1 = accessToken.getRefreshToken();

                        // Cancels this run so that isCancelled stops the loop at the next
                        // iteration; the retry happens in the new reader task started below.
                        this.canceller.cancel(false);

                        try {
                            // The refreshed token is stored by persistToken, and the returned row
                            // URI is handed to the new FitbitReaderTask to fetch again with the
                            // new token.
                            Uri uri = persistToken(oauthService.refreshAccessToken(token1));

                            logger.debug("Token refreshed - will retry with " + uri);

                            new FitbitReaderTask(AppContext.getContext()).execute(uri);
                        } catch (IOException e) {
                            logger.error("IOE while refreshing the access token: " + e);
                        } catch (InterruptedException e) {
                            logger.error("Got interrupted while refreshing the access token: " + e);
                        } catch (ExecutionException e) {
                            logger.error("Couldn't refresh the access token: " + e);
                        }
                        break;
                    case 429:
                        logger.warn("Fitbit rate limit hit - stopping further requests");

                        // The Retry-After header is looked up regardless of its case, and its
                        // value is read as whole seconds.
                        String retryValue = getHeaderIgnoreCase(((ServiceException) ex).response.getHeaders(), "retry-after");
                        Integer retryIn = Integer.valueOf(retryValue);

                        logger.debug("Retry after [s] " + retryIn);

                        /* this means we are rate limited - we unblock in retryIn s */
                        releaseAfterRateLimit(retryIn);
                        // Ends the day loop after this pass: the decrement makes i equal -1, so
                        // the i > 0 check fails and no more daily requests are sent.
                        i = 0;
                        break;
                    default:
                        break;
                }
            }
        }

        /* for the heart rate data we only need to query the resource from today (so just 1d)*/

        List<String> enabledIds = DeviceConfig.filterEnabledTags(MdcDevSpecProfileVndAitHeartRateSummary.MSMT_TYPE);
        // Heart-rate data is requested once, for today only, with one-minute detail over one day,
        // and only when that type is enabled; a ServiceException here is only logged, with no
        // refresh and no rate-limit handling.
        if (!enabledIds.isEmpty()) {
            final Calendar day = getDaysAgoCalendar(0);
            final String heartRateUrl = String.format(Locale.US, "https://api.fitbit.com/1/user/%s/activities/heart/date/%s/1d/%s.json", fitbitUserId, dateFormat.format(day.getTime()), "1min");
            final OAuthRequest heartRateApiRequest = new OAuthRequest(Verb.GET, heartRateUrl);

            oauthService.signRequest(accessToken, heartRateApiRequest);

            try {
                // The heart-rate URL contains "activities", so parseResponse handles this response
                // in its activities branch.
                result.addAll(parseResponse(heartRateApiRequest, oauthService.execute(heartRateApiRequest), day));
            } catch (InterruptedException e) {
                logger.error("Got interrupted while getting activity data from fitbit: " + e);
            } catch (ExecutionException e) {
                logger.error("Couldn't execute getting activity data from fitbit: " + e);
            } catch (IOException e) {
                logger.error("IOE while getting activity data from fitbit: " + e);
            } catch (JSONException e) {
                logger.error("Invalid heart rate data json from fitbit: " + e);
            } catch (ServiceException e) {
                logger.error("Unsuccessful response for heart rate data json from fitbit: " + e);
            }
        }

        logger.debug("Got fitbit measurements: " + result);

        return result;
    }

    @Override
    public com.github.scribejava.core.oauth.OAuth20Service getService() {
        return this.oauthService;
    }

    /**
     * Marks us as rate limited and releases the rate limit again after the given seconds.
     *
     * @param seconds The number of seconds to release us again
     */
    private void releaseAfterRateLimit(final int seconds) {
        logger.debug("Rate limit detected - releasing after " + seconds);

        // The flag is set before posting, so the releaser can never run before this line.
        rateLimited = true;

        new Handler(Looper.getMainLooper())
                .postDelayed(new RateLimitReleaser(this),
                        seconds * 1000L);
    }

    /**
     * Submit the preference reader.
     *
     * @param context the context
     * @param msmtType the measurement type
     * @return the future delivering the service
     */
    public static Future<ThirdPartyService> submitPrefReader(Context context, final String msmtType) {
        logger.debug("Submitting pref reader");

        OAuthFetcher prefsFetcher = OAuthFetcher.getInstance();

        prefValue = prefsFetcher.submit(OAuthLoader.PREFS_URI.buildUpon().appendPath(deviceKey)
                .build());

        return new ReaderFuture(prefsFetcher, context, msmtType);
    }

    @Override
    public Map<String, String> getParams() {
        Map<String, String> result = new HashMap<>();

        // consent is always sent; expires_in is added only for the IMPLICIT flow, which authType
        // never selects here.
        result.put("prompt", "consent");

        switch (authType) {
            case IMPLICIT:
                result.put("expires_in", Integer.toString(31536000));
                break;
            default:
                break;
        }

        return result;
    }

    /**
     * Encrypts the token together with the user id read from the token extractor and writes it
     * into the existing device row for this service. It updates rather than inserts, so if no row
     * exists, 0 rows change and this is only logged. The returned URI identifies the row that the
     * retry task reads.
     */
    public Uri persistToken(com.github.scribejava.core.model.OAuth2AccessToken apiAccessToken) {

        final FitbitOAuthApi.FitbitTokenExtractor tokenExtractor = (FitbitOAuthApi.FitbitTokenExtractor) this.oauthService.getApi().getAccessTokenExtractor();
        final String fitbitId = tokenExtractor.getUserId();
        final EncodedToken token = new EncodedToken(apiAccessToken, fitbitId);

        logger.debug("persisting token for msmtType {}", this.serviceName);

        ContentValues cv = new ContentValues();

        final String connection = token.encode(SecretCipher.getInstance(AppContext.getContext()));

        cv.put("CONNECTION", connection);
        cv.put("DEVICE_TYPE", SrcDevMgmtContract.DeviceType.FITBIT_API.toString());
        cv.put("HUMAN_READABLE", "Fitbit " + fitbitId);

        // The service name, upper-cased with the US locale, selects the row; for example, "fitbit"
        // becomes the path segment "FITBIT".
        final Uri uri = SrcDevMgmtContract.SrcDevMgmtColumns.CONTENT_URI.buildUpon().appendPath(this.serviceName.toUpperCase(Locale.US)).build();

        int rowsUpdated = AppContext.getContext()
                .getContentResolver()
                .update(uri, cv, null, null);

        logger.debug("Updated {} rows when persisted the token", rowsUpdated);

        PiwikAnalytics.trackEvent("ManageDevices", "ManageDevicePersist_" + this.serviceName);

        return uri;
    }

    /**
     * A null response yields an empty collection. A successful response is parsed by matching text
     * in the URL, 401 and 429 are thrown as ServiceException for fetchMeasurements to handle, and
     * any other error code gives an empty collection.
     */
    private Collection<Measurement> parseResponse(OAuthRequest request, Response response, Calendar day) throws IOException, JSONException, ServiceException {

        Collection<Measurement> result = new ArrayList<>();

        if (response != null) {
            logger.debug("Fetch Fitbit data - Response code: " + response.getCode());

            if (response.isSuccessful()) {

                // Rate-limit headers are logged only for successful responses.
                logRateLimit(response);

                final JSONObject json = new JSONObject(response.getBody());

                logger.info(String.format(Locale.US, "[FitBit] %s -> %s", request.getUrl(), json.toString()));

                // Matching is done on the URL text, so activity and heart-rate responses both take
                // this branch and both need a "summary" object, or a JSONException reaches the
                // caller.
                if (request.getUrl().contains("activities")) {
                    final JSONObject summary = json.getJSONObject("summary");

                    boolean stepsExtracted = false;

                    DeviceConfig devConfig = DeviceConfig.getInstance();

                        /* We extract that on demand only */

                    if (devConfig.isEnabledForTag(MdcDevSpecProfileVndAitStepcounter.MSMT_TYPE)) {
                            /* We do not add a stepcounter if the amount is <= 1000 */
                        stepsExtracted = summary.getInt("steps") > 1000;

                        if (stepsExtracted) {
                            result.add(MdcDevSpecProfileVndAitStepcounter.createFromValue(nfcSession, summary.getInt("steps"), day));
                        }
                    } else {
                        stepsExtracted = true;
                    }

                    // When the step count is too low, the activity and heart-rate summaries for
                    // that day are skipped as well, not only the step counter.
                    if (stepsExtracted) {
                        if (devConfig.isEnabledForTag(MdcDevSpecProfileVndAitActivitySummary.MSMT_TYPE)) {
                            try {
                                result.add(createActivitySummary(nfcSession, summary, day));
                            } catch (IllegalArgumentException e) {
                                logger.warn("Couldn't xtract the activity summary from day " + dateFormat.format(day.getTime()));
                            }
                        }

                        if (devConfig.isEnabledForTag(MdcDevSpecProfileVndAitHeartRateSummary.MSMT_TYPE)) {
                            try {
                                result.add(MdcDevSpecProfileVndAitHeartRateSummary.createFromFitbitSummary(nfcSession, summary, day));
                            } catch (IllegalArgumentException e) {
                                logger.warn("Couldn't xtract the heart rate summary from day " + dateFormat.format(day.getTime()));
                            }
                        }
                    }
                } else if (request.getUrl().contains("sleep")) {
                    try {
                        result.add(MdcDevSpecProfileVndAitSleepSummary.createFromFitbitResponse(nfcSession, json, day));
                    } catch (IllegalArgumentException e) {
                        logger.warn("Couldn't xtract the sleep summary from day " + dateFormat.format(day.getTime()));
                    }
                }

                // Set for any successful response, even one that yielded no measurements.
                this.complete = true;
            } else {

                switch (response.getCode()) {
                    case 401:
                        /* our token has expired - we throw the service exception here
                         * to let the calling method handle the case
                         */
                        logger.warn("Fetch fitbit data - unauthorized - will refresh our access token");
                        throw new ServiceException(response);
                    case 429:
                        logger.warn("Fitbit rate limit hit - stopping further requests");
                        throw new ServiceException(response);
                    default:
                        break;
                }

            }

            return result;
        }

        return result;
    }

    /**
     * Each field is read on its own; a missing or non-integer key is logged and passed on as null,
     * so one absent value does not stop the summary from being built.
     */
    private Measurement createActivitySummary(com.draratro.nfc.NfcDevice nfcSession, final JSONObject summary, final Calendar day) {
        Long sedentarySeconds = null;

        try {
            int sedentaryMinutes = summary.getInt("sedentaryMinutes");

            /* We do not allow adding a measurement with 24h of sedentary */
            if (TimeUnit.DAYS.toMinutes(1) == sedentaryMinutes) {
                // Exactly 1440 minutes, one full day, is rejected, and parseResponse catches this;
                // 1439 minutes is accepted and becomes 86,340 seconds.
                throw new IllegalArgumentException("Not creating an activity summary with " +
                        "just 24h of sedentary");
            }

            sedentarySeconds = TimeUnit.SECONDS.convert(sedentaryMinutes,
                    TimeUnit.MINUTES);
        } catch (JSONException e) {
            logger.error("Couldn't xtract MDC_VND_AIT_ACTIVITY_ACTIVE_SEDENTARY from fitbit activity summary: " + e);
        }

        Long lightlyActiveSeconds = null;

        try {
            int lightlyActiveMinutes = summary.getInt("lightlyActiveMinutes");

            // Minutes are converted to seconds; for example, 30 minutes becomes 1800.
            lightlyActiveSeconds = TimeUnit.SECONDS.convert(lightlyActiveMinutes,
                    TimeUnit.MINUTES);
        } catch (JSONException e) {
            logger.error("Couldn't xtract MDC_VND_AIT_ACTIVITY_ACTIVE_LIGHTLY from fitbit activity summary: " + e);
        }

        Long fairlyActiveSeconds = null;
        try {
            int fairlyActiveMinutes = summary.getInt("fairlyActiveMinutes");

            fairlyActiveSeconds = TimeUnit.SECONDS.convert(fairlyActiveMinutes,
                    TimeUnit.MINUTES);

        } catch (JSONException e) {
            logger.error("Couldn't xtract MDC_VND_AIT_ACTIVITY_ACTIVE_FAIRLY from fitbit activity summary: " + e);
        }

        Long veryActiveSeconds = null;

        try {
            int veryActiveMinutes = summary.getInt("veryActiveMinutes");

            veryActiveSeconds = TimeUnit.SECONDS.convert(veryActiveMinutes,
                    TimeUnit.MINUTES);
        } catch (JSONException e) {
            logger.error("Couldn't xtract MDC_VND_AIT_ACTIVITY_ACTIVE_VERY from fitbit activity summary: " + e);
        }

        Integer restingHeartRate = null;

        try {
            // Resting heart rate is passed on without conversion, unlike the activity durations.
            restingHeartRate = summary.getInt("restingHeartRate");
        } catch (JSONException e) {
            logger.error("Couldn't xtract MDC_VND_AIT_ACTIVITY_HEARTRATE_RESTING from fitbit activity summary: " + e);
        }

        // All values are stamped with the timestamp that MeasurementHelper.getLatestTimestamp
        // derives from the day, not with the time of the request.
        return MdcDevSpecProfileVndAitActivitySummary.createFromValues(nfcSession,
                MeasurementHelper.getLatestTimestamp(day),
                sedentarySeconds,
                lightlyActiveSeconds,
                fairlyActiveSeconds,
                veryActiveSeconds,
                restingHeartRate);
    }

    /**
     * Scans the headers in a line and returns the value of the first key equal to the name
     * ignoring case, or null when there is none.
     */
    private static String getHeaderIgnoreCase(Map<String, String> headers, String name) {
        for (Map.Entry<String, String> entry : headers.entrySet()) {
            if (name.equalsIgnoreCase(entry.getKey())) {
                return entry.getValue();
            }
        }
        return null;
    }

    private void logRateLimit(Response response) {
        // These lookups use the exact header-name case, so a missing or differently cased header
        // shows as "null" in the log line.
        Map<String, String> headers = response.getHeaders();

         /* Log the rate limit headers */
        logger.debug(String.format(Locale.US,
                        "=== Fitbit rate limit: %s / %s (reset in %s s) ===",
                        headers.get("Fitbit-Rate-Limit-Remaining"),
                        headers.get("Fitbit-Rate-Limit-Limit"),
                        headers.get("Fitbit-Rate-Limit-Reset"))
        );
    }
}
