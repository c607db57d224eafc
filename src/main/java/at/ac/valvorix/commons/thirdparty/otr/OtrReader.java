/*
 * Connects the app to the OTR health-data API: builds the OAuth 2 service from loaded OAuthData,
 * stores tokens encrypted in the device-management content provider, and downloads blood-glucose
 * readings as Measurement objects. A single reader is shared through setInstance and getInstance,
 * and the auth redirect handler uses it both to check state and to persist tokens.
 * fetchMeasurements refreshes the token, requests the last configured number of days, and parses
 * the JSON. parseMeasurements turns 401 and 429 responses into ServiceException. fetchMeasurements
 * answers a 401 with a token refresh plus a new OtrFetchTask, and a 429 with a rate-limit flag
 * that a task posted to the main looper handles after an hour.
 */
package at.ac.valvorix.commons.thirdparty.otr;

import android.annotation.TargetApi;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import at.ac.valvorix.commons.ble.provider.SrcDevMgmtContract;
import at.ac.valvorix.commons.ble.provider.SrcDevMgmtContract.SrcDevMgmtColumns;
import at.ac.valvorix.commons.droid.analytics.PiwikAnalytics;
import at.ac.valvorix.commons.droid.util.Iso8601Utils;
import at.ac.valvorix.commons.measurement.Measurement;
import at.ac.valvorix.commons.measurement.measurementhelpers.MdcDevSpecProfileGlucose;
import at.ac.valvorix.commons.thirdparty.ThirdPartyService;
import at.ac.valvorix.commons.thirdparty.oauth.EncodedToken;
import at.ac.valvorix.commons.thirdparty.oauth.OAuthData;
import at.ac.valvorix.commons.thirdparty.oauth.OAuthFetcher;
import at.ac.valvorix.commons.thirdparty.oauth.OAuthLoader;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import app.device.profile.DeviceConfig;
import app.bradatec.config.AppContext;
import app.bradatec.config.BuildInfo;
import app.device.X73DeviceInfo;
import app.crypto.SecretCipher;

/**
 * Implements our integration with the OneTouch reveal API.
 */
public class OtrReader extends ThirdPartyService {

    static final Logger logger = LoggerFactory.getLogger(OtrReader.class);
    static final String sourceName = OAuthLoader.toJsonFileName("otr");

    /**
     * Null until setInstance runs, so getInstance returns null before that.
     */
    private static volatile OtrReader instance;
    private static final Object instanceLock = new Object();

    /**
     * Both setInstance and getInstance hold the class monitor and instanceLock, so reads and
     * writes are serialized either way.
     */
    public static synchronized void setInstance(OtrReader reader) {
        synchronized (instanceLock) {
            instance = reader;
        }
    }

    public static synchronized OtrReader getInstance() {
        synchronized (instanceLock) {
            return instance;
        }
    }

    /**
     * Set by startPrefReader to whatever OAuthFetcher.submit returns for this source's prefs URI.
     */
    static String prefValue;

    /**
     * Set true by scheduleRateLimitRelease after a 429 response.
     */
    static boolean rateLimited = false;

    private final OtrOAuthService.OtrOAuthConnector oauthService;
    private final String apiKey;

    /**
     * Fixed grant type handed to the shared OtrOAuthService when the service is built.
     */
    private static final OtrOAuthService.OtrGrantType grantType = OtrOAuthService.OtrGrantType.AUTH_CODE;

    @Override
    public String toString() {
        return super.toString() + "_" + serviceName;
    }

    /**
     * Throws on null config; otherwise configures the client ID, secret, callback, an optional
     * scope and a random state, then builds the service.
     */
    OtrReader(Context context, String serviceName, OAuthData config) throws OAuthData.OAuthDataException {
        super(serviceName);

        if (config == null) {
            throw new OAuthData.OAuthDataException("No OTR OAuth data is available - cannot integrate with OneTouch reveal API");
        } else {

            // we need to init the service with the client ID
            com.github.scribejava.core.builder.ServiceBuilder rbuilder = new com.github.scribejava.core.builder.ServiceBuilder(config.getClientId());
            rbuilder.apiSecret(config.getClientSecret());
            rbuilder.callback(config.getCallbackUrl());
            if (BuildInfo.debuggable) {
                rbuilder.debug();
            }

            if (!TextUtils.isEmpty(config.getScope())) {
                rbuilder.scope(config.getScope());
            }
            // A random UUID with its dashes removed gives 32 hex characters, used as the state
            // sent with the authorization request.
            String uid = UUID.randomUUID().toString().replaceAll("-", "");

            rbuilder.state(uid);

            // The cast holds because OtrOAuthService.createService returns an OtrOAuthConnector.
            oauthService = (OtrOAuthService.OtrOAuthConnector) rbuilder.build(OtrOAuthService.withGrantType(grantType));

            // The key from config goes both to the connector, for token and refresh requests, and
            // to the data request in fetchMeasurements.
            apiKey = config.getParam("x-api-key"); // we need this for every request

            oauthService.setApiKey(apiKey);
        }
    }

    /**
     * Decodes the stored token with SecretCipher and fetches readings only when the glucose
     * measurement type is enabled. Returns an empty collection if that type is disabled or any
     * step fails. A 401 retry runs asynchronously, so its readings are not in this call's result.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public Collection<Measurement> fetchMeasurements(String jEncodedToken) {
        final EncodedToken encodedToken = EncodedToken.decode(jEncodedToken, SecretCipher.getInstance(AppContext.getContext()));
        logger.debug("Retrieving OTR data for: " + encodedToken.getExtra()
        );
        int count;
        List<String> msmtTypes = DeviceConfig.filterEnabledTags(new String[]{MdcDevSpecProfileGlucose.MSMT_TYPE}); // do we expect glucose?
        Collection<Measurement> mrs = new ArrayList<>();
        if (!msmtTypes.isEmpty()) {

            com.github.scribejava.core.model.OAuth2AccessToken token = encodedToken.getToken();
            final String accountName = encodedToken.getExtra();
            count = getConfigValue();
            logger.debug("Will fetch the last {} days", count);
            // Reset here and set true only after a successful response has been parsed.
            complete = false;

            // launch the request
            com.github.scribejava.core.oauth.OAuth20Service svc = getService();
            com.github.scribejava.core.model.OAuth2AccessToken rToken;
            try {
                logger.debug("refreshing access token ");
                // The token is refreshed and stored again before every fetch; if the refresh
                // fails, the old token is still used.
                rToken = svc.refreshAccessToken(token.getRefreshToken());
                persistToken(rToken);
                token = rToken;
            } catch (IOException | InterruptedException | ExecutionException e) {
                logger.error("Failed to refresh the access token - later requests will likely fail", e);
            }

            Iso8601Utils isoUtils = Iso8601Utils.getInstance();
            String end;
            String start;
            // Example: with count 7, start is the current time seven days earlier; subtracting
            // DAY_OF_YEAR rolls back across month and year ends.
            Date endDate = new Date();
            endDate.setTime(System.currentTimeMillis());
            end = isoUtils.formatDate(endDate);

            Calendar startDate = new GregorianCalendar();
            startDate.setTime(endDate);
            startDate.add(Calendar.DAY_OF_YEAR, -count);

            start = isoUtils.formatDate(startDate.getTime());

            try {
                // Each timestamp is URL-encoded and then cut to its first 23 characters, so an
                // escape such as %3A counts as three of those characters. limit=250 with offset=0
                // requests a single page of readings.
                final com.github.scribejava.core.model.OAuthRequest request = new com.github.scribejava.core.model.OAuthRequest(com.github.scribejava.core.model.Verb.GET,
                        String.format(Locale.US, "https://api.onetouchreveal.co.uk/healthdata-api/v1/patient/-/healthdata/search?type=bloodGlucose&startDate=%s&endDate=%s&dateType=readingDate&limit=250&offset=0",
                            URLEncoder.encode(start, "UTF-8").substring(0,23),
                            URLEncoder.encode(end, "UTF-8").substring(0,23)));

                // The data request needs the API key header as well as the signed access token.
                request.addHeader("x-api-key", apiKey);

                logger.debug("doInBackground: {}", request.getUrl());
                svc.signRequest(token, request);

                com.github.scribejava.core.model.Response response = svc.execute(request); // retrieves the response
                if (response.isSuccessful()) {
                    mrs.addAll(parseMeasurements(request, response));
                    complete = true;
                } else {
                    logger.error("Not allowed to get glucose readings: {}", response.getCode());
                    // Parsing a failed response is what raises ServiceException for 401 and 429.
                    // Other error codes return no readings, and the call falls through with
                    // complete still false.
                    parseMeasurements(request, response);
                }

            } catch (UnsupportedEncodingException e) {
                logger.error("Cannot get OTR data - we don't support UTF-8 encoding :(", e);
            } catch (InterruptedException | ExecutionException | IOException e) {
                logger.error("Couldn't get glucose for OTR user: " + e);
            } catch (ServiceException e) {
                // A 429 schedules a release after 3600 seconds, and this call returns no readings.
                if (e.statusCode == 429) {
                    // we hit the rate limit
                    logger.warn("OTR rate limit hit - stopping further requests");
                    // let's retry in an hour...
                    long delay = 60*60l;

                    logger.debug("Retry after [s] " + delay);
                    scheduleRateLimitRelease(delay);
                } else if (e.statusCode == 401) {

                    // refresh the token and retry
                    logger.warn("Fetch OTR data - unauthorized - will refresh our access token");

                    // Refreshes with the refresh token of the token used for the failed request,
                    // stores the new token, then starts an OtrFetchTask for the glucose device URI
                    // to fetch again.
                    String refreshToken = token.getRefreshToken();
                    canceller.cancel(false);
                    try {
                        com.github.scribejava.core.model.OAuth2AccessToken refreshedToken = svc.refreshAccessToken(refreshToken);
                        Uri refreshUri = persistToken(refreshedToken);
                        logger.debug("Token refreshed - will retry with " + refreshUri);
                        new OtrFetchTask(AppContext.getContext()).execute(
                                SrcDevMgmtColumns.CONTENT_URI.buildUpon()
                                        .appendPath(MdcDevSpecProfileGlucose.MSMT_TYPE)
                                        .build());
                    } catch (IOException e1) {
                        logger.error("IOE while refreshing the access token: " + e1);
                    } catch (InterruptedException e1) {
                        logger.error("Got interrupted while refreshing the access token: " + e1);
                    } catch (ExecutionException e1) {
                        logger.error("Couldn't refresh the access token: " + e1);
                    }
                }
            } catch (JSONException e) {
                logger.error("Couldn't get glucose readings from OTR - invalid data returned: {}", e);
            }
        }

        return mrs;

    }

    /**
     * @return the oauthService
     */
    @Override
    public com.github.scribejava.core.oauth.OAuth20Service getService() {
        return oauthService;
    }

    /**
     * Submits a load of this source's prefs URI, keeps the returned value in prefValue, and
     * returns an OtrReaderFuture built from the same fetcher, context and key.
     */
    public static Future<ThirdPartyService> startPrefReader(Context context, String key) {
        logger.debug("Submitting pref reader");
        OAuthFetcher oAuthFetcher = OAuthFetcher.getInstance();
        prefValue = oAuthFetcher.submit(OAuthLoader.PREFS_URI.buildUpon()
                .appendPath(sourceName)
                .build());
        return new OtrReaderFuture(oAuthFetcher, context, key);
    }


    /**
     * Returns a new empty map on every call; no parameters are added.
     */
    @Override
    public Map<String, String> getParams() {

        Map<String, String> oParams = new HashMap<>();

        logger.warn("We are using a hardcoded scope");

        return oParams;
    }

    /**
     * Encrypts the token tagged OTR and updates the device-management row named by the upper-cased
     * service name; for example, a service named otr updates CONTENT_URI/OTR. The row URI is
     * returned whatever count update reports, including zero.
     */
    public Uri persistToken(com.github.scribejava.core.model.OAuth2AccessToken token) {

        logger.debug("persisting token for msmtType {}", serviceName);

        ContentValues cv = new ContentValues();

        final String encoded = new EncodedToken(token, "OTR").encode(SecretCipher.getInstance(AppContext.getContext()));

        cv.put("CONNECTION", encoded);
        cv.put("DEVICE_TYPE", SrcDevMgmtContract.DeviceType.OTR_API.toString());
        cv.put("HUMAN_READABLE", new StringBuilder().append("OneTouchReveal ").append("OTR").toString());

        Uri update = SrcDevMgmtColumns.CONTENT_URI.buildUpon().appendPath(serviceName.toUpperCase(Locale.US)).build();


        int rows = AppContext.getContext().getContentResolver().update(update, cv, null, null);
        logger.debug("Updated {} rows when persisted the token", rows);
        PiwikAnalytics.trackEvent("ManageDevices", "ManageDevicePersist_" + serviceName);
        return update; // which is the DB URI
    }

    /**
     * Only successful responses are parsed. A 401 or 429 throws ServiceException, and any other
     * failure returns an empty collection. Each entry needs bgValue.value, bgValue.units,
     * readingDate and deviceSerialNumber; a missing one raises JSONException, and the whole batch
     * is lost.
     */
    private Collection<Measurement> parseMeasurements(com.github.scribejava.core.model.OAuthRequest request, com.github.scribejava.core.model.Response response)
            throws IOException, JSONException, ServiceException {
            Collection<Measurement> chunk = new ArrayList<>();

        String body = response.getBody();
        // Logs the full request URL and response body at info level before any status check.
        logger.info(String.format(Locale.US, "[OTR] %s -> %s", request.getUrl(), body));

        if (response != null) {

            logger.debug("Fetch OTR data - Response code: " + response.getCode());

            if (response.isSuccessful()) {
                logger.debug("xtract OTR msmts: {}", body);

                JSONObject object = new JSONObject(body);

                JSONArray glucoses = object.getJSONArray("bloodGlucose");

                Iso8601Utils isoUtils = Iso8601Utils.getInstance();
                for (int i = 0; i < glucoses.length(); i++) {
                    JSONObject glucose = glucoses.getJSONObject(i);
                    final JSONObject bgValue = glucose.getJSONObject("bgValue");
                    int value = bgValue.getInt("value");
                    String units = bgValue.getString("units");
                    String readingDate = glucose.getString("readingDate");
                    String deviceSerialNumber = glucose.getString("deviceSerialNumber");
                    // deviceType defaults to OTR API and mealTag to MEAL_TAG_NOTAG when absent.
                    String deviceType = glucose.optString("deviceType", "OTR API");     // we may not get one!
                    MealTag mealTag = MealTag.MEAL_TAG_NOTAG;
                    try {
                        // The tag is upper-cased before valueOf, so a lower-case name matches the
                        // same constant; an unknown name is logged and leaves MEAL_TAG_NOTAG.
                        String mealTagToUse = glucose.optString("mealTag", mealTag.toString());
                        // in case the server sends me a mealTag in different format :(
                        mealTagToUse = mealTagToUse.toUpperCase(Locale.US);
                        if (mealTagToUse != null) {
                            mealTag = MealTag.valueOf(mealTagToUse);    // we cannot handle everything :)
                        }
                    } catch (IllegalArgumentException e) {
                        logger.error("Couldn't understand meal tag", e);
                    }

                    com.draratro.nfc.NfcDevice deviceInfo = X73DeviceInfo.create(deviceSerialNumber, deviceType);

                    Measurement measurement = MdcDevSpecProfileGlucose.createFromValue(
                            deviceInfo,
                            value,
                            units,
                        isoUtils.parseDate(readingDate),
                        mealTag.getMdcContext());

                    chunk.add(measurement);
                }
            } else if (response.getCode() == 401) {
                logger.warn("Fetch OTR data - unauthorized - will refresh our access token");
                throw new ServiceException(response);
            } else if (response.getCode() == 429) {
                logger.warn("OTR rate limit hit - stopping further requests");
                throw new ServiceException(response);
            }
        }

        return chunk;

    }

    /**
     * Posts a RateLimitReleaser for this reader to the main looper after delaySec seconds
     * converted to milliseconds (3600 s becomes 3,600,000 ms), then sets rateLimited.
     */
    private void scheduleRateLimitRelease(long delaySec) {
        // schedule a release of the rate limit imposed by the 429 response
        logger.debug("Rate limit detected - releasing after " + delaySec);
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new RateLimitReleaser(this), (delaySec * 1000));       // we need millis!
        rateLimited = true;

    }
}
