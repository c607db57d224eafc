/*
 * Connects to Withings as a ThirdPartyService. It builds a scribejava OAuth2 service from
 * OAuthData, stores tokens in the device-management provider and reads daily step counts.
 * submitReader starts the lookup of the stored OAuth data and returns a WithingsReaderFuture; that
 * future's get builds the reader and registers it as the shared instance. WithingsReaderTask then
 * calls fetchMeasurements with the encoded token from the provider. fetchMeasurements refreshes
 * the token, saves it through persistToken, then turns each finished day with steps into a
 * step-counter measurement. The static cachedOauthValue and instance fields carry state between
 * submitReader, the future and later callers.
 */
package at.ac.valvorix.commons.thirdparty.withings;

import android.annotation.TargetApi;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import at.ac.valvorix.commons.ble.provider.SrcDevMgmtContract;
import at.ac.valvorix.commons.droid.analytics.PiwikAnalytics;
import at.ac.valvorix.commons.measurement.Measurement;
import at.ac.valvorix.commons.measurement.measurementhelpers.MdcDevSpecProfileVndAitStepcounter;
import at.ac.valvorix.commons.thirdparty.ThirdPartyService;
import at.ac.valvorix.commons.thirdparty.oauth.EncodedToken;
import at.ac.valvorix.commons.thirdparty.oauth.OAuthData;
import at.ac.valvorix.commons.thirdparty.oauth.OAuthFetcher;
import at.ac.valvorix.commons.thirdparty.oauth.OAuthLoader;

import app.bradatec.config.AppContext;
import app.crypto.SecretCipher;
import app.device.X73DeviceInfo;

import com.github.scribejava.core.model.Verb;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Measurement reader for withings api
 *
 */
@SuppressWarnings("NonsynchronizedMethodOverridesSynchronizedMethod")
public class WithingsReader extends ThirdPartyService {
    /**
     * Package-visible so WithingsReaderFuture logs through the same logger.
     */
    static final Logger LOGGER = LoggerFactory.getLogger(WithingsReader.class);
    /**
     * Used both to build the prefs lookup URI in submitReader and as the target file when
     * WithingsReaderFuture persists OAuth data.
     */
    static final String withingsPath = OAuthLoader.toJsonFileName("withings");
    /**
     * Holds the key returned by OAuthFetcher.submit; each submitReader call overwrites it, so a
     * future's get reads the key of the latest submit.
     */
    static String cachedOauthValue = null;
    /**
     * Passed to WithingsOAuthApi.withAuthType, which stores it on the single shared api instance.
     */
    private static final GrantType authType = GrantType.AUTH_CODE;
    /**
     * Null until some WithingsReaderFuture.get has built a reader; every later successful get
     * replaces it.
     */
    private static volatile WithingsReader instance;
    private static final Object LOCK = new Object();
    private final com.github.scribejava.core.oauth.OAuth20Service oauthService;


    public static synchronized WithingsReader getInstance() {
        synchronized (LOCK) {
            return instance;
        }
    }

    private String todayString() {
        Calendar calendar = new GregorianCalendar();
        return dateFormat.format(calendar.getTime());
    }

    /**
     * Goes back getConfigValue() days from now; Calendar.add also moves into the prior month or
     * year, so a value of 7 on the 3rd of January gives the 27th of December of the prior year.
     */
    private String startDateString() {
        GregorianCalendar calendar = new GregorianCalendar();
        calendar.add(Calendar.DAY_OF_YEAR, - getConfigValue());
        return dateFormat.format(calendar.getTime());
    }


    @Override
    public Map<String, String> getParams() {
        return Collections.emptyMap();
    }

    @Override
    public String toString() {
        return super.toString() + "_" + serviceName;
    }

    /**
     * A null oauthData throws, which WithingsReaderFuture turns into an ExecutionException when no
     * source delivered data.
     */
    WithingsReader(Context context, String msmtType, OAuthData oauthData) throws OAuthData.OAuthDataException {
        super(msmtType);

        if (oauthData == null) {
            throw new OAuthData.OAuthDataException("No Withings OAuth data is available - cannot integrate with API");
        }

        com.github.scribejava.core.builder.ServiceBuilder builder = new com.github.scribejava.core.builder.ServiceBuilder(oauthData.getClientId());
        builder.apiSecret(oauthData.getClientSecret());
        builder.callback(oauthData.getCallbackUrl());

        // Scribejava debug output is switched on only when the application is built debuggable.
        if ((AppContext.getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            builder.debug();
        }

        // The scope is set only when non-empty, so an empty scope string leaves the builder
        // default.
        if (!TextUtils.isEmpty(oauthData.getScope())) {
            builder.scope(oauthData.getScope());
        }

        // A fresh state value per reader: a random UUID with its four hyphens removed, 32 hex
        // characters.
        builder.state(UUID.randomUUID().toString().replaceAll("-", ""));

        // withAuthType returns the process-wide WithingsOAuthApi instance, so every reader builds
        // on the same api object and its shared userId extractor.
        oauthService = (builder.build(WithingsOAuthApi.withAuthType(authType)));
    }

    public static synchronized void setInstance(WithingsReader inst) {
        synchronized (LOCK) {
            instance = inst;
        }
    }

    @Override
    public com.github.scribejava.core.oauth.OAuth20Service getService() {
        return oauthService;
    }

    /**
     * Only the local prefs lookup starts here. Remote lookups and reader construction wait until
     * get is called on the returned future.
     */
    public static Future<ThirdPartyService> submitReader(Context context, String msmtType) {
        LOGGER.debug("Submitting pref reader");
        OAuthFetcher source = OAuthFetcher.getInstance();
        cachedOauthValue = source.submit(OAuthLoader.PREFS_URI.buildUpon().appendPath(withingsPath).build());

        return new WithingsReaderFuture(source, context, msmtType);
    }

    /**
     * Store information required to get measurements in content provider
     *
     * @param accessToken extracted access token
     * @return Uri of content provider just updated
     */
    public Uri persistToken(com.github.scribejava.core.model.OAuth2AccessToken accessToken) {
        // Relies on WithingsOAuthApi.getAccessTokenExtractor() returning the shared WithingsUserIdExtractor. The userId
        // is the one from the latest response that carried one, or null if nothing was extracted yet.
        final String userId = ((WithingsOAuthApi.WithingsUserIdExtractor) oauthService.getApi().getAccessTokenExtractor())
                .getUserId();

        LOGGER.debug("persisting token for msmtType {}", serviceName);
        ContentValues values = new ContentValues();
        // The token and userId are encoded together with the app's SecretCipher; fetchMeasurements
        // later decodes this CONNECTION value with the same cipher.
        final EncodedToken token = new EncodedToken(accessToken, userId);
        values.put("CONNECTION", token.encode(SecretCipher.getInstance(AppContext.getContext())));
        values.put("DEVICE_TYPE", SrcDevMgmtContract.DeviceType.WITHINGS_API.toString());
        // With a userId of 12345 the row shows as "Withings 12345".
        values.put("HUMAN_READABLE", "Withings " + userId);

        // serviceName is upper-cased with Locale.US so the row path does not change with the
        // device language.
        Uri withingsUri = SrcDevMgmtContract.SrcDevMgmtColumns.CONTENT_URI.buildUpon().
                appendPath(serviceName.toUpperCase(Locale.US)).build();
        // The write is an update only. When no row matches the URI, updated is 0 and nothing is
        // inserted.
        int updated = AppContext.getContext().getContentResolver().update(withingsUri, values, null, null);
        LOGGER.debug("Updated {} rows when persisted the token", updated);

        PiwikAnalytics.trackEvent("ManageDevices", "ManageDevicePersist_" + serviceName);
        return withingsUri;
    }

    /**
     * Fetches the daily step activities from the withings api.
     *
     * @param oAuthToken encoded oauth token
     * @param lastSeen   not used
     * @return collection of step measurements
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public Collection<Measurement> fetchMeasurements(final String oAuthToken, final Date lastSeen) {
        // The token decoded here is the CONNECTION value that persistToken wrote.
        EncodedToken token = EncodedToken.decode(oAuthToken, SecretCipher.getInstance(AppContext.getContext()));
        com.github.scribejava.core.model.OAuth2AccessToken accessToken = token.getToken();
        Collection<Measurement> result = new ArrayList<>();

        LOGGER.debug("Retrieving withings data for: " + token.getExtra());

        com.github.scribejava.core.oauth.OAuth20Service oAuthService = getService();
        try {
            // refresh the token before getting data
            LOGGER.debug("refreshing access token ");
            // The stored refresh token is exchanged first; on success the new token is saved, so
            // the next run starts from the new refresh token. On failure the old access token is
            // used for the request.
            accessToken = oAuthService.refreshAccessToken(accessToken.getRefreshToken());
            persistToken(accessToken);
        } catch (IOException | InterruptedException | ExecutionException e) {
            LOGGER.error("Failed to refresh the access token - later requests will likely fail", e);
        }

        // The access token travels in the query string. The range runs from getConfigValue() days
        // back up to today.
        String requestUrl = String.format(Locale.US,
                "https://wbsapi.withings.net/v2/measure?" +
                        "action=getactivity&access_token=%s&startdateymd=%s&enddateymd=%s",
                accessToken.getAccessToken(), startDateString(), todayString());


        com.github.scribejava.core.model.OAuthRequest httpRequest = new com.github.scribejava.core.model.OAuthRequest(Verb.GET, requestUrl);
        try {
            com.github.scribejava.core.model.Response response = oAuthService.execute(httpRequest);

            if (response.isSuccessful()) {
                LOGGER.debug("Response: " + response.getBody());

                try {
                    final JSONObject jsonObject = new JSONObject(response.getBody());

                    // A status code not listed in WithingsApiStatus throws
                    // IllegalArgumentException, which the outer catch logs, so nothing is
                    // returned.
                    final WithingsApiStatus status = WithingsApiStatus.fromCode(jsonObject.getInt("status"));
                    if (WithingsApiStatus.SUCCESS.equals(status)) {
                        Calendar today = new GregorianCalendar();

                        final JSONArray activities = jsonObject
                                .getJSONObject("body")
                                .getJSONArray("activities");
                        // One device-info value, built from the token's extra, is shared by every
                        // measurement made in this loop.
                        nfcSession = X73DeviceInfo.create(token.getExtra(), "withings");

                        for (int i = 0; i < activities.length(); i++) {
                            final JSONObject activity = activities.getJSONObject(i);
                            final int steps = activity.getInt("steps");
                            String msmtDate = activity.getString("date");
                            final TimeZone timeZone = TimeZone.getTimeZone(activity.getString("timezone"));

                            LOGGER.debug("Got step reading: " + msmtDate + " " + steps + " timezone: " + timeZone.getDisplayName());

                            // Days with zero steps produce no measurement.
                            if (steps > 0) {
                                Calendar msmtCalendar = new GregorianCalendar(timeZone);
                                // The date splits on '-' into year, month and day; the month is
                                // lowered by 1 because Calendar months start at 0.
                                String[] msmtDateFields = msmtDate.split("-");
                                // Each reading is stamped 23:59:59 in the activity's own time
                                // zone, at the end of that day.
                                msmtCalendar.set(Integer.valueOf(msmtDateFields[0]),
                                        Integer.valueOf(msmtDateFields[1]) - 1,
                                        Integer.valueOf(msmtDateFields[2]),
                                        23, 59, 59);

                                // Today's entry is skipped because its count can still grow; it is
                                // picked up on a later run.
                                if (today.get(Calendar.DAY_OF_YEAR) != msmtCalendar.get(Calendar.DAY_OF_YEAR)) {
                                    result.add(MdcDevSpecProfileVndAitStepcounter
                                            .createFromValue(nfcSession, steps, msmtCalendar));
                                } else {
                                    LOGGER.debug("Won't save today's steps");
                                }
                            }
                        }
                        LOGGER.debug("Got step measurements: " + result);
                    } else {
                        LOGGER.warn("Non successful status from withings API: " + status);
                    }
                } catch (JSONException e) {
                    LOGGER.error("Invalid json returned from withings", e);
                }
            } else {
                LOGGER.error("Couldn't retrieve the list of measurements - Response {}", response);
            }
        } catch (InterruptedException | ExecutionException | IOException | IllegalArgumentException e) {
            LOGGER.error("Couldn't get msmts from withings API", e);
        }
        return result;
    }
}
