/*
 * Pulls daily activity and exercise data for one connected user from a remote REST API over OAuth
 * 2 and turns it into Measurement objects. retrieveMeasurements decodes the stored token, sets the
 * shared token, httpService and nfcSession fields that every request helper reads, and then runs
 * two transaction cycles. The activity cycle creates a transaction, lists its log URLs, fetches
 * each log for step counts and zone samples, and commits. The exercise cycle creates a
 * transaction, lists exercise URLs, builds cardio and heart-rate zone measurements from each, and
 * commits. Daily step counts carry over between runs in default shared preferences, and only days
 * before the newest stored one become measurements.
 */
package at.ac.valvorix.commons.thirdparty.polar;

import android.annotation.TargetApi;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import at.ac.valvorix.commons.ble.provider.SrcDevMgmtContract;
import at.ac.valvorix.commons.droid.analytics.PiwikAnalytics;
import at.ac.valvorix.commons.droid.util.Iso8601Utils;
import at.ac.valvorix.commons.measurement.Measurement;
import at.ac.valvorix.commons.measurement.measurementhelpers.MdcDevSpecProfileHfCardio;
import at.ac.valvorix.commons.measurement.measurementhelpers.MdcDevSpecProfileVndAitActivitySummary;
import at.ac.valvorix.commons.measurement.measurementhelpers.MdcDevSpecProfileVndAitHeartRateSummary;
import at.ac.valvorix.commons.measurement.measurementhelpers.MdcDevSpecProfileVndAitStepcounter;
import at.ac.valvorix.commons.thirdparty.ThirdPartyService;
import at.ac.valvorix.commons.thirdparty.oauth.EncodedToken;
import at.ac.valvorix.commons.thirdparty.oauth.OAuthData;
import at.ac.valvorix.commons.thirdparty.oauth.OAuthFetcher;
import at.ac.valvorix.commons.thirdparty.oauth.OAuthLoader;

import app.bradatec.config.AppContext;
import app.bradatec.config.BuildInfo;
import app.net.impl.HexCodec;
import app.crypto.SecretCipher;
import app.device.X73DeviceInfo;
import app.nomenclature.Dimension;
import app.nomenclature.ObservationCode;
import app.device.profile.DeviceConfig;

import com.github.scribejava.core.model.OAuthRequest;
import com.github.scribejava.core.model.Response;
import com.github.scribejava.core.model.Verb;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PolarIntegration extends ThirdPartyService
{
    /**
     * Shared instance published through setInstance; this class never creates it, so getInstance
     * returns null until someone stores one.
     */
    private static volatile PolarIntegration instance;

    /**
     * Replaces the shared instance under both the class monitor and the lock object; passing null
     * clears it.
     */
    public static synchronized void setInstance(PolarIntegration inst)
    {
        synchronized (lock)
        {
            instance = inst;
        }
    }

    /**
     * Access to singleton instance
     */
    public static synchronized PolarIntegration getInstance()
    {
        synchronized (lock)
        {
            return instance;
        }
    }

    final static Logger logger = LoggerFactory.getLogger(PolarIntegration.class);
    /**
     * Name of the provider's JSON configuration, appended as a path segment to
     * OAuthLoader.PREFS_URI in startPrefReader.
     */
    final static String providerName = OAuthLoader.toJsonFileName("polar");
    /**
     * Holds whatever OAuthFetcher.submit returned for the last startPrefReader call; each call
     * overwrites it.
     */
    static String prefsPath;
    private final static Object lock = new Object();
    private static boolean initialized = false;

    /**
     * Built once in the constructor and returned by getService, so it is also the object that
     * retrieveMeasurements stores in httpService.
     */
    private final com.github.scribejava.core.oauth.OAuth20Service oauthService;

    /**
     * Grant type handed to PolarOAuthService.withGrantType when the constructor builds the
     * scribejava API.
     */
    private static final PolarOAuthService.GrantType authMode = PolarOAuthService.GrantType.AUTH_CODE;

    /**
     * An access token is required for all authorized API endpoints
     */
    private com.github.scribejava.core.model.OAuth2AccessToken token;

    /**
     * Service  which will be used for all API executions
     */

    private com.github.scribejava.core.oauth.OAuth20Service httpService;

    /**
     * Appends serviceName so that instances created for different measurement types can be told
     * apart in log output.
     */
    @Override
    public String toString()
    {
        return super.toString() + "_" + serviceName;
    }

    /**
     * Builds the OAuth 2 service from the client id, secret and callback in config; a null config
     * is rejected with OAuthDataException before the builder is touched.
     */
    PolarIntegration(Context ctx, String msmType, OAuthData config)
            throws OAuthData.OAuthDataException
    {
        // Runs even when config is null, because the super call must come first; the exception is
        // thrown only afterwards.
        super(msmType);

        if (null == config)
        {
            throw new OAuthData.OAuthDataException("No Polar OAuth data is available - cannot integrate with API");
        }

        final com.github.scribejava.core.builder.ServiceBuilder builder = new com.github.scribejava.core.builder.ServiceBuilder(config.getClientId());
        builder.apiSecret(config.getClientSecret());
        builder.callback(config.getCallbackUrl());
        // Request and response debug output from scribejava is switched on only in debuggable
        // builds.
        if (BuildInfo.debuggable)
            builder.debug();
        // A null or empty scope leaves the builder's default, so no scope parameter is sent in
        // that case.
        if (!TextUtils.isEmpty(config.getScope()))
            builder.scope(config.getScope());

        oauthService = builder.build(PolarOAuthService.withGrantType(authMode));
    }

    /**
     * Lists the exercises of an exercise transaction
     *
     * @param polarUserId The URL identifier for the users data
     * @return URLs of the exercises in the transaction
     */
    private List<String> listExercises(String polarUserId, int transactionUrl)
    {
        // Stays empty on any failure, non-200 success code or bad JSON; the caller then loops zero
        // times but still commits the exercise transaction.
        List<String> exerciseIds = new ArrayList<>();

        // Locale.US keeps the %d transaction id in ASCII digits whatever the device locale is.
        final OAuthRequest request = new OAuthRequest(Verb.GET,
                String.format(Locale.US, "https://www.polaraccesslink.com/v3/users/%s/exercise-transactions/%d", polarUserId,
                              transactionUrl));
        logger.debug("list exercises: {}", request.getUrl());
        // Signing uses the token field, which retrieveMeasurements sets before any helper runs;
        // calling this earlier would sign with a stale or null token.
        httpService.signRequest(token, request);
        try
        {
            final Response response = httpService.execute(request);
            if (response.isSuccessful())
            {
                // Only 200 is parsed; other successful codes such as 204 fall to default and leave
                // the list empty without a log line.
                switch (response.getCode())
                {
                    case 200:
                        final JSONObject jsonObj = new JSONObject(response.getBody());
                        final JSONArray buckets = jsonObj.getJSONArray("exercises");

                        for (int i = 0; i < buckets.length(); i++)
                        {
                            // Each entry is a full exercise URL that getExerciseSummary requests
                            // directly and also extends with sub-paths.
                            exerciseIds.add(buckets.getString(i));
                        }
                        break;

                    default:
                        break;
                }
            }
            else
            {
                logger.error("Couldn't list exercises: {}", response.getCode());
            }
        }
        catch (InterruptedException | ExecutionException | IOException e)
        {
            logger.error("Couldn't list exercises: {}", e);
        }
        catch (JSONException e)
        {
            logger.error("Invalid response while listing exercises: {}", e);
        }

        logger.debug("listExercises: {}", Arrays.asList(exerciseIds));
        return exerciseIds;
    }

    /**
     * Gets exercise summary data from the exercise URL directly
     *
     * @param url The URL to the exercise summary
     */
    private List<Measurement> getExerciseSummary(String url)
    {
        // The url comes from listExercises and doubles as the base for the samples listing and the
        // heart-rate-zones request further down.
        final OAuthRequest request = new OAuthRequest(Verb.GET, url);
        httpService.signRequest(token, request);

        // Returns this empty list on any I/O error, non-200 code or JSON problem, so one bad
        // exercise does not stop the others.
        List<Measurement> msmts = new ArrayList<>();

        try
        {
            final Response response = httpService.execute(request);
            logger.debug("getExerciseSummary: {} -> {}", request.getUrl(), response.getCode());

            // Unlike the listing helpers, isSuccessful is not consulted; anything other than
            // exactly 200 yields no measurements.
            if (200 == response.getCode())
            {
                final JSONObject responseData = new JSONObject(response.getBody());

                // The start time anchors the cardio builder, the timestamp inside every CBOR
                // sample and the heart-rate zone summary.
                Date startTime = Iso8601Utils.getInstance().parseDate(responseData.getString("start-time"));
                MdcDevSpecProfileHfCardio.HfCardioBuilder cardiohelper =
                        new MdcDevSpecProfileHfCardio.HfCardioBuilder(startTime);
                // getJSONObject throws when heart-rate is absent, which is caught below and makes
                // the whole exercise yield an empty list.
                JSONObject hr = responseData.getJSONObject("heart-rate");

                String exerciseType = responseData.getString("sport");
                // optString with a null fallback passes a null subtype to activityType when
                // detailed-sport-info is absent.
                String ExerciseSubtype = responseData.optString("detailed-sport-info", null);

                cardiohelper.activityType(exerciseType, ExerciseSubtype);

                // Only heart-rate and distance samples are downloaded; their ordinals are compared
                // with the type index at the end of each sample URL in fetchSampleData.
                Map<String, String> waveforms = fetchSampleData(startTime, url,
                                                                PolarMeasurementType.MDC_HF_HR.ordinal(),
                                                                PolarMeasurementType.MDC_HF_DISTANCE.ordinal());
                cardiohelper.extras(waveforms);

                // Maximum and average are passed only when both exist; the first heart-rate
                // argument is always null here.
                if (hr.has("maximum") && hr.has("average"))
                {
                    cardiohelper.heartRates(null, hr.optInt("maximum", -1), hr.optInt("average", -1));
                }
                else
                {
                    logger.warn("No heartrate max / average values available");
                }
                if (responseData.has("duration"))
                {
                    String duration = responseData.getString("duration");
                    cardiohelper.activityTime(duration);
                }
                if (responseData.has("calories"))
                    cardiohelper.energy(responseData.getDouble("calories"));

                if (responseData.has("distance"))
                    cardiohelper.distance(responseData.getDouble("distance"));

                // Device info pairs the id already held by nfcSession with the device name
                // reported for this exercise.
                msmts.add(cardiohelper.build(X73DeviceInfo.create(nfcSession.getDeviceId(),
                                                                  responseData.getString("device"))));

                // Zone measurements are appended after the cardio measurement; if that request
                // fails the cardio measurement is still returned.
                msmts.addAll(fetchHeartRateZones(url, startTime));

            }
        }
        catch (InterruptedException | ExecutionException | IOException e)
        {
            logger.error("Couldn't get exercise summary: ", e);
        }
        catch (JSONException e)
        {
            logger.error("Invalid JSON response from exercise summary: ", e);
        }

        return msmts;
    }

    /**
     * Parses the given day string with the time fixed at 23:59:59 and wraps the resulting instant
     * in a GregorianCalendar using the default time zone.
     */
    private Calendar endOfDay(String isoString)
    {
        Calendar day = new GregorianCalendar();
        Date midnight = Iso8601Utils.getInstance()
                                    .parseDate(isoString + "T23:59:59");
        day.setTime(midnight);
        return day;
    }

    /**
     * Returns the constructor-built service; retrieveMeasurements assigns it to httpService so
     * every request helper shares the same configured client.
     */
    @Override
    public com.github.scribejava.core.oauth.OAuth20Service getService()
    {
        logger.debug("getOAuthService: {}", oauthService);
        return oauthService;
    }

    /**
     * Runs one full sync for the token held in preferences: the activity transaction first, then
     * the exercise transaction, and returns everything collected from both, which is an empty list
     * when nothing is new.
     */
    @TargetApi(21)
    public Collection<Measurement> retrieveMeasurements(String preferences)
    {
        // Collects results from both phases; the activity phase adds completed step counts before
        // zone summaries.
        ArrayList<Measurement> polarRawMeasurements = new ArrayList<>();
        // The preferences string is the encoded token written by persistToken; its extra part is
        // the user id used in every request URL.
        EncodedToken encodedToken =
                EncodedToken.decode(preferences, SecretCipher.getInstance(AppContext.getContext()));
        logger.debug("Retrieving Polar data for: " + encodedToken.getExtra());

        // Only the step counter type decides whether anything runs; when it is disabled the method
        // returns before token, httpService or nfcSession are touched.
        List<String> enabledMeasurementTypes =
                DeviceConfig.filterEnabledTags(new String[] { MdcDevSpecProfileVndAitStepcounter.MSMT_TYPE });
        //nothing is retrieved when the step counter measurement type isn't enabled
        if (enabledMeasurementTypes.isEmpty())
        {
            logger.debug("New measurements retrieved from polar: " + polarRawMeasurements);
            return polarRawMeasurements;
        }

        //get_token from the encoded token

        token = encodedToken.getToken();
        // The user id is inserted into every transaction URL built below.
        final String polarUserId = encodedToken.getExtra();

        complete = false;
        // Must be assigned before the first helper call, because every helper signs and executes
        // through httpService.
        httpService = getService();

        // Rebuilt for this user on every run and shared by every measurement builder below, so all
        // measurements carry the same device identity.
        nfcSession = X73DeviceInfo.create(polarUserId, "Polar");

        // get ActivitySummary
        int transactionId = createActivityTransaction(polarUserId);
        // createActivityTransaction returns -1 on errors or a 204 reply, so the whole activity
        // phase, including the step-store update and the commit, is skipped; a zero id is skipped
        // as well.
        if (transactionId > 0)
        {
            // This map is used as a store for all the 'transient' step counts, keyed by day

            SortedMap<String, Long> completeStepCounts = restoreTransientSteps();

            // Each returned URL is one activity log entry; an empty list still leads to step
            // collection and a commit.
            List<String> logUrls = listActivityTransactions(polarUserId, transactionId);

            //We might get more than one activity zone sample for a day, only the newest one is kept
            final Map<String, Measurement> activityZoneSamples = new HashMap<>();
            for (String url : logUrls)
            {
                // Besides returning at most one zone summary keyed by creation time,
                // fetchActivityLog updates completeStepCounts in place.
                Map<String, Measurement> zoneSamples = fetchActivityLog(url, completeStepCounts);
                if (!zoneSamples.entrySet()
                                .isEmpty())
                {
                    Set<String> keys = zoneSamples.keySet();
                    logger.debug("Current keys: {}", keys);

                    Iterator<String> keyIter = keys.iterator();

                    // fetchActivityLog puts at most one entry into its map, so reading only the
                    // first key covers the whole result.
                    if (keyIter.hasNext())
                    {
                        String creationDateKey = keyIter.next();
                        logger.debug("Current zone sample creation: {}", creationDateKey);
                        // The value can be null, because fetchActivityLog stores whatever
                        // fetchZoneSamples returned, including null for incomplete days or failed
                        // requests.
                        Measurement currentZoneSample = zoneSamples.get(creationDateKey);
                        if (currentZoneSample != null)
                        {
                            //Look up an already stored zone sample for the same day
                            String relevantDate = currentZoneSample.getValue(ObservationCode.MDC_ATTR_TIME_ABS.name());
                            String prokeyDate = findZoneKeyForDate(activityZoneSamples, relevantDate);
                            if (!TextUtils.isEmpty(prokeyDate))
                            {
                                Iso8601Utils iso = Iso8601Utils.getInstance();
                                // Example: a summary created at 10:00 is stored and a new one for
                                // the same day was created at 12:00, so the new one replaces it;
                                // with an equal or earlier creation time the stored one is kept.
                                if (iso.parseDate(prokeyDate)
                                       .before(iso.parseDate(creationDateKey)))
                                {
                                    logger.debug("The activity zone measurement created at {} is replaced by the one created at {}",
                                                  prokeyDate,
                                                  creationDateKey);
                                    Measurement precursor = activityZoneSamples.remove(prokeyDate);
                                    activityZoneSamples.put(creationDateKey, currentZoneSample);
                                    logger.debug("Replaced zone sample measurement {} - with {}",
                                                  precursor,
                                                  currentZoneSample);
                                }
                                else
                                {
                                    logger.warn("Dropping zone sample measurement {} (created at {}) to the floor, since we have a more recent one already (created at {})",
                                                 currentZoneSample,
                                                 creationDateKey,
                                                 activityZoneSamples.get(prokeyDate),
                                                 prokeyDate);
                                }
                            }
                            else
                            {
                                activityZoneSamples.put(creationDateKey, currentZoneSample);
                            }
                        }
                        else
                            logger.warn("No current zone sample measurement for creation {}", creationDateKey);
                    }
                    else
                        logger.warn("We did get an non empty set, but we didn't get any keys");
                }
            }

            // Now, add any complete step data to the measurements

            List<Measurement> overStepCounts = collectCompleteSteps(completeStepCounts);

            // collectCompleteSteps removes the emitted days from the map, so only the still-open
            // day is left for persisting.
            polarRawMeasurements.addAll(overStepCounts);

            // Persisting after collection keeps already emitted days from being emitted again on
            // the next run.
            persistTransientSteps(completeStepCounts);

            for (Measurement msmt : activityZoneSamples.values())
            {
                logger.debug("Adding measurement from transient zones data: {}", msmt);
                polarRawMeasurements.add(msmt);
            }

            // The commit happens even when individual log entries failed, so their data is not
            // requested again in later transactions.
            commitActivityTransaction(polarUserId, transactionId);
        }

        // The exercise phase runs whatever the outcome of the activity phase, reusing the variable
        // for the new transaction id.
        transactionId = createExerciseTransaction(polarUserId);
        if (transactionId > 0)
        {
            List<Measurement> exerciseMeasurements;
            List<String> exerciseIds = listExercises(polarUserId, transactionId);

            for (String exerciseUrl : exerciseIds)
            {
                exerciseMeasurements = getExerciseSummary(exerciseUrl);
                polarRawMeasurements.addAll(exerciseMeasurements);
            }

            // Committed after all summaries were fetched; a failed summary is not retried later.
            commitExerciseTransaction(polarUserId, transactionId);
        }

        logger.debug("New measurements retrieved from polar: " + polarRawMeasurements);
        return polarRawMeasurements;
    }

    /**
     * Opens an activity transaction and returns its id from a 201 reply; a 204 reply, any other
     * code, I/O errors or bad JSON leave the result at -1.
     */
    private int createActivityTransaction(String polarUserId)
    {
        final OAuthRequest request = new OAuthRequest(Verb.POST,
                String.format(Locale.US, "https://www.polaraccesslink.com/v3/users/%s/activity-transactions",
                              polarUserId));

        httpService.signRequest(token, request);
        // Stays -1 unless a 201 reply is parsed, which is the value retrieveMeasurements checks
        // against.
        int transactionId = -1;
        try
        {
            final Response response = httpService.execute(request);
            if (response.isSuccessful())
            {
                switch (response.getCode())
                {
                    case 201:
                        final JSONObject jsonObj = new JSONObject(response.getBody());
                        transactionId = Integer.parseInt(jsonObj.getString("transaction-id"));
                        logger.debug("transaction created: {}", transactionId);
                        break;

                    // 204 means there is nothing new, so no transaction exists and the caller
                    // skips listing and commit.
                    case 204:
                        logger.info("No new data is available to be retrieved");
                        break;

                    default:
                        break;
                }
            }
        }
        catch (InterruptedException | ExecutionException | IOException e)
        {
            logger.error("Couldn't create transaction: {}", e);
        }
        catch (JSONException e)
        {
            logger.error("Invalid response while creating a new transaction: {}", e);
        }

        return transactionId;
    }

    /**
     * Reads the step store written by persistTransientSteps and returns it as a map from day
     * string to step count.
     */
    private SortedMap<String, Long> restoreTransientSteps()
    {
        // Keys are ordered by DateStringComparator; that ordering decides which entry counts as
        // the last one in collectCompleteSteps.
        TreeMap<String, Long> transientSteps = new TreeMap<>(new DateStringComparator(this));
        try
        {
            // The stored value is a JSON array of single-key objects, one day each; the default
            // "[]" gives an empty map on the first run.
            JSONArray storedSteps = new JSONArray(PreferenceManager.getDefaultSharedPreferences(AppContext.getContext())
                                                                   .getString("polar.steps.tmp", "[]"));
            Iso8601Utils.getInstance();
            for (int i = 0; i < storedSteps.length(); i++)
            {
                JSONObject entry = storedSteps.getJSONObject(i);
                // Only the first key of each object is read, which matches the one-key objects
                // that persistTransientSteps writes.
                String date = entry.keys().next();
                transientSteps.put(date, entry.getLong(date));
            }
        }
        catch (JSONException e)
        {
            // On a parse error the entries read so far stay in the map and are returned.
            logger.error("Couldn't restore stored transient steps: {}", e);
        }
        return transientSteps;
    }

    /**
     * Overwrites the whole step store with the given map, one single-key JSON object per day in
     * map order; an empty map writes "[]".
     */
    private void persistTransientSteps(SortedMap<String, Long> transientSteps)
    {
        JSONArray completeSteps = new JSONArray();

        for (String date : transientSteps.keySet())
        {
            Long stepCount = transientSteps.get(date);
            JSONObject entry = new JSONObject();
            try
            {
                entry.put(date, stepCount);
            }
            catch (JSONException e)
            {
                logger.error("Cannot persist transient steps: {}", e);
            }
            // The object is appended even when put failed, so the array always has one element per
            // map key.
            completeSteps.put(entry);
        }

        SharedPreferences defaultPreferences =
                PreferenceManager.getDefaultSharedPreferences(AppContext.getContext());
        SharedPreferences.Editor editor = defaultPreferences.edit();
        // Uses the same key that restoreTransientSteps reads, so the next run starts from exactly
        // this state.
        editor.putString("polar.steps.tmp", completeSteps.toString());
        //persists on background thread and won't block
        editor.apply();
        logger.debug("persisted transient steps: {}", completeSteps.toString());
    }

    /**
     * Submits the reader for the Polar integration preferences
     */
    public static Future<ThirdPartyService> startPrefReader(Context ctx, String msmType)
    {
        logger.debug("Submitting pref reader");
        final OAuthFetcher fetcher = OAuthFetcher.getInstance();
        // Submits a fetch of the provider's preferences URI; the value returned by submit is kept
        // in the static prefsPath for later use.
        prefsPath = fetcher.submit(OAuthLoader.PREFS_URI.buildUpon()
                                                        .appendPath(providerName)
                                                        .build());
        // The future wraps the fetcher, context and measurement type; producing the service is
        // left to PolarReaderFuture.
        return new PolarReaderFuture(fetcher, ctx, msmType);
    }

    /**
     * List all samples for a possibly given exercise
     *
     * @param url URL representation of the exercise
     * @return List of URL - each one references a distinct sample
     */
    private List<String> listExerciseSamples(String url)
    {
        // Returns the sample URLs of one exercise; any failure, a 204 reply or another non-200
        // success code yields an empty list.
        List<String> exerciseSamples = new ArrayList<>();

        // The sample listing lives under the exercise URL with "/samples" appended.
        final OAuthRequest request = new OAuthRequest(Verb.GET, url + "/samples");
        httpService.signRequest(token, request);

        try
        {
            final Response response = httpService.execute(request);

            if (response.isSuccessful())
            {
                switch (response.getCode())
                {
                    case 200:
                        final JSONObject jsonObj = new JSONObject(response.getBody());

                        final JSONArray samples = jsonObj.getJSONArray("samples");
                        for (int i = 0; i < samples.length(); i++)
                        {
                            // Each entry is a sample URL whose last path segment is the sample
                            // type index that fetchSampleData filters on.
                            exerciseSamples.add(samples.getString(i));
                        }
                        break;

                    case 204:
                        logger.info("No exercise sample data available at {}", url);
                        break;

                    default:
                        break;
                }
            }
        }
        catch (InterruptedException | ExecutionException | IOException e)
        {
            logger.error("Couldn't list exercise samples: {}", e);
        }
        catch (JSONException e)
        {
            logger.error("Invalid response while listing exercise samples: {}", e);
        }

        return exerciseSamples;
    }

    /**
     * No extra parameters are needed, so a new empty map is returned on each call.
     */
    @Override
    public Map<String, String> getParams()
    {
        return new HashMap<>();
    }

    /**
     * Stores the access token and the user id in the device management provider row for this
     * service and returns that row's URI.
     */
    public Uri persistToken(com.github.scribejava.core.model.OAuth2AccessToken accessToken)
    {
        // The cast requires that the API built in the constructor uses PolarAccessTokenParser; the
        // user id is whatever that parser currently holds.
        PolarOAuthService.PolarAccessTokenParser parser =
                (PolarOAuthService.PolarAccessTokenParser) oauthService.getApi()
                                                                       .getAccessTokenExtractor();
        String polarUserId = parser.getUserId();
        logger.debug("persisting token for user {} and msmtType {}", polarUserId, serviceName);
        // Token and user id are encoded together; retrieveMeasurements later decodes them and uses
        // the extra part as the user id.
        EncodedToken encodedToken = new EncodedToken(accessToken, polarUserId);

        ContentValues cv = new ContentValues();
        cv.put("CONNECTION", encodedToken.encode(SecretCipher.getInstance(AppContext.getContext())));
        cv.put("DEVICE_TYPE", SrcDevMgmtContract.DeviceType.POLAR_API.toString());
        cv.put("HUMAN_READABLE", "Polar " + polarUserId);
        // The row is addressed by serviceName upper-cased with Locale.US, so the path does not
        // depend on the device locale.
        Uri uri = SrcDevMgmtContract.SrcDevMgmtColumns.CONTENT_URI.buildUpon()
                                                                  .appendPath(serviceName.toUpperCase(Locale.US))
                                                                  .build();
        // This is an update, not an insert; the changed row count is only logged and the URI is
        // returned either way.
        int rows = AppContext.getContext()
                             .getContentResolver()
                             .update(uri, cv, null, null);
        logger.debug("Updated {} rows when persisted the token", rows);
        // Records an analytics event named after the service once the token has been written.
        PiwikAnalytics.trackEvent("ManageDevices", "ManageDevicePersist_" + serviceName);
        return uri;
    }

    /**
     * Commits the activity transaction with a PUT; a failure is only logged and is not retried.
     */
    private void commitActivityTransaction(String polarUserId, int transactionUrl)
    {
        final OAuthRequest request = new OAuthRequest(Verb.PUT,
                String.format(Locale.US, "https://www.polaraccesslink.com/v3/users/%s/activity-transactions/%d",
                              polarUserId,
                              transactionUrl));
        httpService.signRequest(token, request);

        try
        {
            final Response response = httpService.execute(request);
            logger.debug("commit transaction: {} -> {}", request.getUrl(), response.getCode());

            // Any non-success code counts as failure here; the reply body is ignored.
            if (!response.isSuccessful())
            {
                logger.error("Couldn't commit transaction: {}", response.getCode());
            }
        }
        catch (InterruptedException | ExecutionException | IOException e)
        {
            logger.error("Couldn't commit transaction: {}", e);
        }
    }

    /**
     * Same flow as createActivityTransaction for exercises: the id comes from a 201 reply, and -1
     * is returned for 204, other codes or errors.
     */
    private int createExerciseTransaction(String polarUserId)
    {
        int transactionUrl = -1;
        final OAuthRequest request = new OAuthRequest(Verb.POST,
                String.format(Locale.US, "https://www.polaraccesslink.com/v3/users/%s/exercise-transactions",
                              polarUserId));
        httpService.signRequest(token, request);
        try
        {
            final Response response = httpService.execute(request);

            if (response.isSuccessful())
            {
                switch (response.getCode())
                {
                    case 201:
                        final JSONObject jsonObj = new JSONObject(response.getBody());
                        transactionUrl = Integer.parseInt(jsonObj.getString("transaction-id"));
                        break;

                    case 204:
                        logger.info("No new exercise data is available");
                        break;

                    default:
                        break;
                }
            }
        }
        catch (InterruptedException | ExecutionException | IOException e)
        {
            logger.error("Couldn't create transaction: {}", e);
        }
        catch (JSONException e)
        {
            logger.error("Invalid response while creating a new transaction: {}", e);
        }
        return transactionUrl;
    }

    /**
     * Turns every stored day except the last one into a step counter measurement and removes those
     * days from the given map.
     */
    private List<Measurement> collectCompleteSteps(SortedMap<String, Long> completeStepCounts)
    {
        logger.debug("getCompleteStepCounts");
        List<Measurement> newMeasurements = new ArrayList<>();

        //The last entry in the transient store may still change, so only the earlier days
        //are turned into measurements and removed from the store

        if (completeStepCounts.size() > 1)
        {
            // Example: with keys A, B and C in comparator order, A and B become measurements and
            // are removed, C stays; with a single key nothing is emitted.
            Iterator<String> dateiter = completeStepCounts.keySet()
                                                          .iterator();
            while (dateiter.hasNext())
            {
                String completeDate = dateiter.next();
                Long stepCount = completeStepCounts.get(completeDate);
                // lastKey is read on each pass, but removing earlier keys never changes the last
                // one, so the comparison stays stable.
                if (!completeDate.equals(completeStepCounts.lastKey()))
                {
                    Iso8601Utils iso = Iso8601Utils.getInstance();
                    Calendar cal = new GregorianCalendar();
                    // The measurement time is the parsed day string itself, as stored by
                    // fetchActivityLog.
                    cal.setTime(iso.parseDate(completeDate));
                    newMeasurements.add(MdcDevSpecProfileVndAitStepcounter.createFromValue(nfcSession,
                                                                                           stepCount.intValue(),
                                                                                           cal));
                    logger.debug("Created msmt for completed step data {} @ {}", stepCount, completeDate);
                    // Removing through the iterator keeps the iteration valid and changes the
                    // caller's map, which is persisted next.
                    dateiter.remove();
                }
                else
                {
                    logger.debug("Skipping last entry in transient step data");
                }
            }
        }
        else
        {
            logger.debug("We only have one transient step - won't persist, cannot be sure its complete");
        }
        return newMeasurements;
    }

    /**
     * Commits the exercise transaction with a PUT and logs the reply body on success; failures are
     * only logged.
     */
    private void commitExerciseTransaction(String polarUserId, int transactionUrl)
    {
        final OAuthRequest request = new OAuthRequest(Verb.PUT,
                String.format(Locale.US, "https://www.polaraccesslink.com/v3/users/%s/exercise-transactions/%d",
                              polarUserId,
                              transactionUrl));
        logger.debug("commitExerciseTransition: {}", request.getUrl());
        httpService.signRequest(token, request);

        try
        {
            final Response response = httpService.execute(request);
            logger.debug("commitExerciseTransition: {}", response.getCode());
            if (response.isSuccessful())
            {
                logger.debug("commitExerciseTransition response: {}", response.getBody());
            }
            else
            {
                logger.error("Couldn't commit exercise transaction: {}", response.getCode());
            }
        }
        catch (InterruptedException | ExecutionException | IOException e)
        {
            logger.error("Couldn't commit exercise transaction", e);
        }
    }

    /**
     * Downloads the wanted samples of one exercise and returns them as hex-encoded CBOR strings
     * keyed by sample type name; unwanted sample types are never requested.
     */
    private Map<String, String> fetchSampleData(Date exerciseDate, String url, Integer... wantedTypes)
    {
        // Boxed ordinals are compared with contains, which uses Integer equality rather than
        // identity.
        List<Integer> wantedList = Arrays.asList(wantedTypes);
        Map<String, String> samples = new HashMap<>();
        List<String> sampleUrls = listExerciseSamples(url);

        for (String sampleUrl : sampleUrls)
        {
            // First find out whether we want to retrieve the sample or not - this saves a relatively expensive
            // request

            int typeIdx = Integer.valueOf(Uri.parse(sampleUrl)
                                             .getLastPathSegment());
            // Filtering on the URL segment before any request saves one network round trip per
            // unwanted sample type.
            if (wantedList.contains(typeIdx))
            {
                OAuthRequest request = new OAuthRequest(Verb.GET, sampleUrl);
                httpService.signRequest(token, request);
                try
                {
                    Response httpResponse = httpService.execute(request);
                    if (httpResponse.isSuccessful())
                    {
                        switch (httpResponse.getCode())
                        {
                            case 200:
                                // A second sample of the same type overwrites the first, because
                                // the map key is the type name.
                                putCborSample(samples, exerciseDate, new JSONObject(httpResponse.getBody()));
                                break;

                            case 204:
                                logger.info("No exercise sample data available @ {}", sampleUrl);
                                break;

                            default:
                                break;
                        }
                    }
                }
                catch (InterruptedException | ExecutionException | IOException e)
                {
                    logger.error("Couldn't get exercise sample data: {}", e);
                }
                catch (JSONException e)
                {
                    logger.error("Invalid JSON response while getting exercise samples: {}", e);
                }
                catch (co.nstant.in.cbor.CborException e)
                {
                    logger.error("Couldn't create the cbor object from the data ", e);
                }
            }
            else
            {
                // The sample type is taken from the last path segment of the sample URL

                logger.debug("Won't retrieve undesired exercise sample: {}", PolarMeasurementType.values()[typeIdx]);
            }
        }
        return samples;
    }

    /**
     * Lists the activity log URLs of a transaction; non-200 success codes, errors and bad JSON
     * yield an empty list.
     */
    private List<String> listActivityTransactions(String polarUserId, int transactionUrl)
    {
        final OAuthRequest request = new OAuthRequest(Verb.GET,
                String.format(Locale.US, "https://www.polaraccesslink.com/v3/users/%s/activity-transactions/%d",
                              polarUserId,
                              transactionUrl));
        httpService.signRequest(token, request);

        List<String> logUrls = new ArrayList<>();

        try
        {
            final Response response = httpService.execute(request);
            if (response.isSuccessful())
            {
                switch (response.getCode())
                {
                    case 200:
                        final JSONObject jsonObj = new JSONObject(response.getBody());
                        // Each entry is a log URL that fetchActivityLog requests and extends with
                        // the zone-samples path.
                        final JSONArray logs = jsonObj.getJSONArray("activity-log");

                        for (int i = 0; i < logs.length(); i++)
                        {
                            logUrls.add(logs.getString(i));
                        }

                        break;

                    default:
                        break;
                }
            }
            else
            {
                logger.error("Couldn't list daily activity: {}", response.getCode());
            }
        }
        catch (InterruptedException | ExecutionException | IOException e)
        {
            logger.error("Couldn't list activity: {}", e);
        }
        catch (JSONException e)
        {
            logger.error("Invalid response while listing activity: {}", e);
        }

        return logUrls;
    }

    /**
     * Encodes one sample as the CBOR array [start time, dimension, [recording rate, seconds unit],
     * [values…]] and stores its hex form under the sample type name.
     */
    private void putCborSample(Map<String, String> samples, Date startTime, JSONObject jsonsample)
            throws co.nstant.in.cbor.CborException, JSONException
    {
        // The sample-type number selects a PolarMeasurementType by ordinal, and its dimension
        // labels the values.
        PolarMeasurementType wptype =
                PolarMeasurementType.values()[jsonsample.getInt("sample-type")];

        co.nstant.in.cbor.CborBuilder watchBuilder = new co.nstant.in.cbor.CborBuilder();
        co.nstant.in.cbor.builder.ArrayBuilder<co.nstant.in.cbor.CborBuilder> watchArray = watchBuilder.startArray();

        Iso8601Utils iso = Iso8601Utils.getInstance();
        logger.debug("Creating CBOR for {}", wptype);
        watchArray.add(iso.formatDate(startTime));
        watchArray.add(wptype.dimension.toString());

        //The recording rate is given in seconds

        co.nstant.in.cbor.builder.ArrayBuilder<co.nstant.in.cbor.builder.ArrayBuilder<co.nstant.in.cbor.CborBuilder>> metricMap = watchArray.startArray();
        // The rate is written as a long, and the fixed seconds unit follows it in the same inner
        // array.
        metricMap.add(jsonsample.getLong("recording-rate"));
        metricMap.add(Dimension.MDC_DIM_S.toString());
        metricMap.end();

        co.nstant.in.cbor.builder.ArrayBuilder<co.nstant.in.cbor.builder.ArrayBuilder<co.nstant.in.cbor.CborBuilder>> wfMap = watchArray.startArray();

        // Example: data "72, 75,80.5,x" gives 72 as an integer, " 75" as the double 75.0 because
        // Integer.valueOf rejects the space and Double.valueOf trims it, 80.5 as a double and "x"
        // as text.
        String[] sampleString = jsonsample.getString("data")
                                          .split(",");

        for (String samp : sampleString)
        {
            try
            {
                wfMap.add(Integer.valueOf(samp).intValue());
            }
            catch (NumberFormatException e)
            {
                try
                {
                    wfMap.add(Double.valueOf(samp).doubleValue());
                }
                catch (NumberFormatException e2)
                {
                    wfMap.add(samp);
                }
            }
        }

        // The nested arrays are closed innermost first, so the value array ends before the outer
        // array.
        wfMap.end();
        watchArray.end();

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        new co.nstant.in.cbor.CborEncoder(baos).encode(watchBuilder.build());
        byte[] cborData = baos.toByteArray();

        // The hex string is what getExerciseSummary passes to the cardio builder through extras.
        final char[] cborChar = HexCodec.encodeHex(cborData);
        String cborHex = new String(cborChar);
        samples.put(wptype.toString(), cborHex);
    }

    /**
     * Reads the heart-rate zones of an exercise and folds them into one heart-rate summary
     * measurement timestamped with the exercise start.
     */
    private List<Measurement> fetchHeartRateZones(String exerciseUrl, Date exerciseStart)
    {
        // Appends the heart-rate-zones segment to the exercise URL through Uri so the path
        // separator is handled.
        Uri reqZoneBuilder = Uri.parse(exerciseUrl)
                                .buildUpon()
                                .appendPath("heart-rate-zones")
                                .build();
        final OAuthRequest request = new OAuthRequest(Verb.GET, reqZoneBuilder.toString());

        httpService.signRequest(token, request);

        List<Measurement> measurements = new ArrayList<>();

        try
        {
            final Response response = httpService.execute(request);
            logger.debug("getHeartRateZones: {} -> {}", request.getUrl(), response.getCode());

            if (200 == response.getCode())
            {
                JSONObject reply = new JSONObject(response.getBody());
                JSONArray zones = reply.getJSONArray("zone");

                // Arrays are sized by the zone count, and each zone's index field decides its slot
                // rather than its position in the reply.
                long[] zonesSeconds = new long[zones.length()];
                int[] lowerLimits = new int[zones.length()];
                int[] upperLimits = new int[zones.length()];

                Iso8601Utils iso = Iso8601Utils.getInstance();
                for (int z = 0; z < zones.length(); z++)
                {
                    JSONObject zone = zones.getJSONObject(z);
                    int zoneIndex = zone.getInt("index");
                    lowerLimits[zoneIndex] = zone.getInt("lower-limit");
                    upperLimits[zoneIndex] = zone.getInt("upper-limit");
                    // Seconds are added, so a repeated index sums its durations while the limits
                    // keep the last values seen.
                    zonesSeconds[zoneIndex] += iso.durationToSeconds(zone.getString("in-zone"));
                }

                // At least five zones are needed because slots 0 to 4 are read below; zones beyond
                // index 4 are ignored.
                if (zonesSeconds.length >= 5)
                {
                    MdcDevSpecProfileVndAitHeartRateSummary.Builder summaryHelper =
                            new MdcDevSpecProfileVndAitHeartRateSummary.Builder(nfcSession);
                    summaryHelper.setTimestamp(exerciseStart);
                    // Example: seconds {100, 200, 300, 400, 50} give peak 50, cardio 700 from
                    // zones 2 and 3, and fat burn 300 from zones 0 and 1, each paired with the
                    // outer limits of its zones.
                    summaryHelper.setPeakValues(zonesSeconds[4], null, lowerLimits[4], upperLimits[4]);
                    summaryHelper.setCardioValues(zonesSeconds[2] + zonesSeconds[3], null, lowerLimits[2],
                                                  upperLimits[3]);
                    summaryHelper.setFatburnValues(zonesSeconds[0] + zonesSeconds[1], null, lowerLimits[0],
                                                   upperLimits[1]);
                    Measurement msmt = summaryHelper.build();
                    logger.debug("Adding heart rate summary to msmts: {}", msmt);
                    measurements.add(msmt);
                }
                else
                {
                    logger.warn("Ignoring heart rate summaries with an invalid number of buckets {} ",
                                 zonesSeconds.length);
                }
            }
        }
        catch (InterruptedException | ExecutionException | IOException | NumberFormatException e)
        {
            logger.error("Couldn't get heart rate zones ", e);
        }
        catch (JSONException e)
        {
            logger.error("Ignoring invalid JSON response getting heart rate zones for {}: {}", exerciseUrl, e);
        }
        return measurements;
    }

    /**
     * Fetches one activity log entry, updates the running step count for its day, and for a
     * finished day returns the zone summary keyed by the entry's creation time.
     */
    private Map<String, Measurement> fetchActivityLog(String url, Map<String, Long> completeStepCounts)
    {
        final OAuthRequest request = new OAuthRequest(Verb.GET, url);
        httpService.signRequest(token, request);

        //Zone sample measurements keyed by the creation timestamp of the log entry, so the newest
        //one can be picked downstream
        Map<String, Measurement> transientMsmt = new HashMap<>();

        try
        {
            final Response response = httpService.execute(request);
            if (200 == response.getCode())
            {
                Iso8601Utils iso = Iso8601Utils.getInstance();
                JSONObject reply = new JSONObject(response.getBody());
                // The day of the log entry as an instant at 23:59:59, later compared with the end
                // of the creation day.
                Calendar date = endOfDay(reply.getString("date"));
                Calendar created = new GregorianCalendar();
                String uploadDate = reply.getString("created");
                created.setTime(iso.parseDate(uploadDate));
                Calendar endOfCreatedDay = endOfDay(uploadDate);

                //First check for step counts (as transient, since the newest value is the most up to date)
                if (completeStepCounts != null)
                {
                    // A missing active-steps field reads as 0, which passes the check and is
                    // stored for a day not yet seen; negative counts are skipped.
                    long stepCount = reply.optLong("active-steps", 0);
                    if (stepCount >= 0)
                    {
                        // The key is the formatted end-of-day instant, the same form used for
                        // every day this method stores.
                        String onDate = iso.formatDate(date.getTime());

                        if (completeStepCounts.containsKey(onDate))
                        {
                            long last = completeStepCounts.get(onDate);
                            // Only a strictly higher count replaces the stored one; for example a
                            // stored 5000 and a new 4800 or 5000 are ignored.
                            if (stepCount > last)
                            {
                                logger.debug("Step data for {} increased from {} -> {}", onDate, last, stepCount);
                                completeStepCounts.put(onDate, stepCount);
                            }
                            else
                            {
                                // Step counts of a day are expected to only increase

                                logger.warn("Ignoring step data for {}, since it didn't went uphill ({} -> {})",
                                             onDate,
                                             last,
                                             stepCount);
                            }
                        }
                        else
                        {
                            logger.debug("Remembering first transient step entry for the day {} @ {}",
                                          stepCount,
                                          onDate);
                            completeStepCounts.put(onDate, stepCount);
                        }
                    }
                }
                else
                {
                    logger.warn("Cannot handle step data correctly, no transient step data provided");
                }

                // Zone samples are only fetched once the log entry was created after the end of its day
                if (endOfCreatedDay.after(date))
                {
                    // after is strict, so an entry whose creation day ends at the same instant as
                    // its own day is treated as incomplete and skipped.
                    Measurement zoneSamples = fetchZoneSamples(url, date);
                    String dateKey = iso.formatDate(created.getTime());
                    // The summary is stored even when fetchZoneSamples returned null, which
                    // retrieveMeasurements checks before use.
                    transientMsmt.put(dateKey, zoneSamples);
                    logger.debug("Stored new zone sample measurement created at {}", dateKey);
                }
                else
                {
                    logger.debug("Won't fetch activity zones because {} is not after {} (incomplete day)",
                                  iso.formatDate(created.getTime()),
                                  iso.formatDate(date.getTime()));
                }
            }
        }
        catch (InterruptedException | ExecutionException | IOException e)
        {
            logger.error("Couldn't get activity log entry for  {} : {}", url, e);
        }
        catch (JSONException e)
        {
            logger.error("Invalid JSON response for log entry {} : {}", url, e);
        }

        return transientMsmt;
    }

    /**
     * Scans the stored summaries for one whose MDC_ATTR_TIME_ABS value equals relevantDate and
     * returns the first matching key, or null when none matches.
     */
    private String findZoneKeyForDate(Map<String, Measurement> sampleMap, String relevantDate)
    {
        String key = null;
        Iterator<Map.Entry<String, Measurement>> iterator = sampleMap.entrySet()
                                                                     .iterator();
        // The loop stops at the first match; HashMap order decides which key wins if several
        // summaries share a day.
        while (key == null && iterator.hasNext())
        {
            Map.Entry<String, Measurement> zoneEntry = iterator.next();
            String exerciseDate = zoneEntry.getValue()
                                           .getValue(ObservationCode.MDC_ATTR_TIME_ABS.name());
            if (relevantDate.equals(exerciseDate))
            {
                logger.debug("Found measurement entry with desired date");
                key = zoneEntry.getKey();
            }
        }
        logger.debug("getActivityZoneSampleKeyForDate: {} -> {}", relevantDate, key);
        return key;
    }

    private Measurement fetchZoneSamples(String url, Calendar date)
    {
        // Zone samples live under the log URL with the zone-samples segment appended.
        Uri reqZonesBuilder = Uri.parse(url)
                                 .buildUpon()
                                 .appendPath("zone-samples")
                                 .build();

        final OAuthRequest zoneRequest = new OAuthRequest(Verb.GET, reqZonesBuilder.toString());
        httpService.signRequest(token, zoneRequest);

        // Stays null for incomplete days, non-200 replies, errors and rejected values, which is
        // what fetchActivityLog stores in those cases.
        Measurement activitySummary = null;
        try
        {
            final Response response = httpService.execute(zoneRequest);
            if (200 == response.getCode())
            {
                JSONObject reply = new JSONObject(response.getBody());
                // The interval is in minutes; the full-day check below uses integer division, so
                // an interval of 5 needs exactly 288 samples.
                int sampleRate = reply.getInt("interval");
                JSONArray aggSamples = reply.getJSONArray("samples");

                logger.debug("Got {} activity zone samples at an interval of {} minutes",
                              aggSamples.length(),
                              sampleRate);

                // Only zone samples covering a full day are handled

                if (aggSamples.length() == (24 * 60) / sampleRate)
                {
                    //create one single summary per day for activity
                    Iso8601Utils iso = Iso8601Utils.getInstance();
                    // Six slots cover zone indexes 0 to 5; only slots 1 to 4 go into the summary.
                    long[] zones = new long[5 + 1];
                    for (int i = 0; i < aggSamples.length(); i++)
                    {
                        JSONObject aggSample = aggSamples.getJSONObject(i);
                        JSONArray activityZones = aggSample.getJSONArray("activity-zones");
                        for (int z = 0; z < activityZones.length(); z++)
                        {
                            JSONObject zone = activityZones.getJSONObject(z);
                            int zoneIndex = zone.getInt("index");
                            String inZone = zone.getString("inzone");
                            // Durations are summed over every sample of the day, giving total
                            // seconds per zone index.
                            zones[zoneIndex] += iso.durationToSeconds(inZone);
                        }
                    }
                    // An IllegalArgumentException from the summary factory is logged with the zone
                    // totals, and the result stays null.
                    try
                    {
                        activitySummary =
                                MdcDevSpecProfileVndAitActivitySummary.createFromValues(nfcSession,
                                                                                        date.getTime(),
                                                                                        zones[1],
                                                                                        zones[2],
                                                                                        zones[3],
                                                                                        zones[4],
                                                                                        null);
                    }
                    catch (IllegalArgumentException e)
                    {
                        logger.error("Could not create activity summary measurement from activity buckets (1-4) " +
                                      Arrays.toString(zones) +
                                      " -> " +
                                      e.getMessage());
                    }
                }
                else
                {
                    logger.debug("Ignoring non full day zone sample entry.");
                }
            }
        }
        catch (InterruptedException | ExecutionException | IOException | NumberFormatException e)
        {
            logger.error("Couldn't get activity zone samples for  {} : {}", url, e);
        }
        catch (JSONException e)
        {
            logger.error("Invalid response while trying to get the zone samples for {}: {}", url, e);
        }

        // Returns the day's activity summary, or null when none could be built.
        return activitySummary;
    }

}
