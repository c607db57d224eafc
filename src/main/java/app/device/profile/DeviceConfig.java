/*
 * Holds the active device configuration as a lazily loaded, process-wide cached instance and
 * answers which measurement profiles and tags it enables. getInstance reads the first provider row
 * whose status is downloaded, applied or confirmed, or else the bundled default resource. It
 * parses that JSON into profiles, purge evaluators, a measurement workflow and an optional
 * bookmark URL. Unparsable parts are logged and replaced by empty or undefined values instead of
 * failing. invalidateCache must be called after the stored config changes so that the next
 * getInstance reloads it. markApplied writes the applied status back and hands the row to a
 * ConfigConfirmTask.
 */
package app.device.profile;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import app.bradatec.config.AppContext;
import app.android.resources.ResourceUtil;
import app.workflow.WorkflowDefinition;
import app.workflow.WorkflowParser;
import app.device.provider.DeviceConfigContract.ConfigStatus;
import app.bradatec.sync.task.ConfigConfirmTask;

import at.ac.valvorix.commons.droid.util.Iso8601Utils;
import at.ac.valvorix.commons.purge.PurgeEvaluator;
import at.ac.valvorix.diabcare.bradatec.deviceconfig.persistence.DeviceConfigContract.ConfigTable;
import at.ac.valvorix.herzmobil2.R;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeviceConfig {
    private final static Logger logger = LoggerFactory.getLogger(DeviceConfig.class);

    /**
     * SQL selection that limits getInstance to rows whose status column holds the toString form of
     * DOWNLOADED, APPLIED or CONFIRMED, the same form updateStatus writes. NEW rows are never
     * loaded.
     */
    private static final String ACTIVE_STATUS_FILTER = "status" + " in (" + "'" + ConfigStatus.DOWNLOADED.toString() + "'" + "," + "'" + ConfigStatus.APPLIED.toString() + "'" + ","
            + "'" + ConfigStatus.CONFIRMED.toString() + "'" + ")";

    /**
     * Fallback created date for the default config and for rows whose created timestamp cannot be
     * parsed.
     */
    public static final Date EPOCH = Iso8601Utils.getInstance().parseDate("1970-01-01T00:00:00+00:00");

    /**
     * Group 2 captures the word value after "ui_reference" and an equals sign with optional
     * spaces; for example, "x ui_reference = btn1" yields "btn1". The value stops at the first
     * non-word character.
     */
    private static final Pattern UI_REFERENCE_PATTERN = Pattern.compile("(ui_reference[\\s]*=[\\s]*([\\d\\w]+))+");

    /**
     * Cached result of getInstance, guarded by the class lock through the synchronized getInstance
     * and invalidateCache.
     */
    private static DeviceConfig instance;

    private final String bookmarkUrl;

    private final Date createdDate;

    private final Collection<PurgeEvaluator> purgeFilters;

    private final String remoteId; // the id (on the server) this device config
                                   // is associated with

    private final WorkflowDefinition msmtWorkflow;

    /**
     * True while a downloaded or new config has not yet been marked applied; markApplied clears it
     * only in this instance.
     */
    private boolean virginReading = false;

    private final Collection<DeviceProfile> profiles;

    /**
     * With a null configJson, every parser yields its empty default, giving a config with no
     * profiles, no purge filters, an undefined workflow and no bookmark URL.
     */
    private DeviceConfig(final String remoteId, final JSONObject configJson, final ConfigStatus status, final Date createdDate) {
        logger.debug("Creating device config {}", remoteId);

        if (createdDate == null) {
            throw new IllegalArgumentException("Cannot create a device config which has no created info");
        }

        this.createdDate = createdDate;
        this.purgeFilters = parsePurgeFilters(configJson);
        this.profiles = parseProfiles(configJson);
        this.msmtWorkflow = parseMsmtWorkflow(configJson);

        String bookmarks = null;
        try {
            if (configJson != null && configJson.has("bookmarks")) {
                final JSONObject bookmarksObj = configJson.getJSONObject("bookmarks");
                bookmarks = bookmarksObj.optString("url", null);
            }
        } catch (JSONException e) {
            logger.error("Couldn't understand if the config enabled links or not: " + e);
        }
        this.bookmarkUrl = bookmarks;
        this.remoteId = remoteId;

        // CONFIRMED and APPLIED both fall to the non-virgin branch.
        switch (status) {
        case DOWNLOADED:
        case NEW:
            logger.debug("new config is a virgin reading");
            virginReading = true;
            break;
        case APPLIED:
        default:
            logger.debug("new config is not a virgin reading");
            virginReading = false;
        }
    }

    /**
     * Only the first matching row is used, in the provider's default order. A stored row with
     * invalid JSON, or a broken default resource, still produces an instance built from null JSON,
     * so a parse error yields a config with no profiles rather than an exception. The result stays
     * cached until invalidateCache.
     */
    public static synchronized DeviceConfig getInstance() {
        DeviceConfig result = instance;
        if (result == null) {

            final Cursor cur = AppContext.getContext().getContentResolver()
                    .query(ConfigTable.CONFIG_URI, new String[] { "content", "status", "remote_id", "created" },
                    ACTIVE_STATUS_FILTER, null, null);
            if (cur.moveToFirst()) {
                // got some config -> read the status and instantiate a
                // device config
                final ConfigStatus status = ConfigStatus.valueOf(cur.getString(cur.getColumnIndex("status")));
                final String remoteId = cur.getString(cur.getColumnIndex("remote_id"));
                Date createdDate = EPOCH;
                try {
                    // A timestamp the parser rejects with IllegalArgumentException leaves
                    // createdDate at EPOCH.
                    createdDate = Iso8601Utils.getInstance().parseDate(cur.getString(cur.getColumnIndex("created")));
                } catch (IllegalArgumentException e) {
                    logger.error("Couldn't understand created timestamp - assuming really old config", e);
                }

                logger.debug("Got a config w/ status: " + status);
                final String jsonConfig = cur.getString(cur.getColumnIndex("content"));
                try {
                    result = new DeviceConfig(remoteId, new JSONObject(jsonConfig), status, createdDate);
                } catch (JSONException e) {
                    logger.error("Invalid JSON configuration (disabling data entry) : " + e.getMessage() + ": " + jsonConfig);
                    result = new DeviceConfig(null, null, ConfigStatus.CONFIRMED, createdDate);
                }
            } else {
                // found nothing -> use the defaults from /raw
                logger.warn("No active config found on device - using the DEFAULT one from the resources");
                try {
                    final JSONObject jsonConfig = new JSONObject(ResourceUtil.readRawResource(R.raw.cfg_default));
                    // The bundled default gets "DEFAULT" as its remote id and counts as confirmed,
                    // so it is never a virgin reading.
                    result = new DeviceConfig("DEFAULT", jsonConfig, ConfigStatus.CONFIRMED, EPOCH);
                } catch (JSONException e) {
                    logger.error("Invalid DEFAULT configuration - ignoring: no data entry allowed: " + e);
                    result = new DeviceConfig(null, null, ConfigStatus.CONFIRMED, EPOCH);
                }
            }
            cur.close();
            instance = result;
        }
        return result;
    }

    public static synchronized void invalidateCache() {
        logger.debug("Invalidating config cache");
        instance = null;
    }

    /**
     * Linear search that stops at the first profile whose id equals profileId. Returns null for a
     * null or empty id, or when nothing matches.
     */
    public DeviceProfile findProfile(final String profileId) {
        DeviceProfile result = null;

        if (!TextUtils.isEmpty(profileId)) {
            final Iterator<DeviceProfile> it = profiles.iterator();
            while (result == null && it.hasNext()) {
                final DeviceProfile aProfile = it.next();
                if (profileId.equals(aProfile.getId())) {
                    result = aProfile;
                }
            }
        }
        return result;
    }

    public String getBookmarkUrl() {
        return bookmarkUrl;
    }

    public Date getCreatedDate() {
        return createdDate;
    }

    public WorkflowDefinition getMsmtWorkflow() {
        return msmtWorkflow;
    }

    public String getRemoteId() {
        return remoteId;
    }

    /**
     * False both when the config had no bookmarks object and when that object lacked a url.
     */
    public boolean hasBookmarkUrl() {
        return !TextUtils.isEmpty(bookmarkUrl);
    }

    public boolean isVirgin() {
        return virginReading;
    }

    public Collection<DeviceProfile> getProfiles() {
        return profiles;
    }

    @Override
    public String toString() {
        return "DeviceConfig [remoteId=" + remoteId + "]@" + System.identityHashCode(this);
    }

    /**
     * Expects an object with "id", the implementation class name, and an optional "param" array of
     * key/value objects. A param object without a key or value is logged and skipped, but a param
     * entry that is not an object aborts the whole filter. Every failure, including reflection
     * errors, is logged and returns null, so the caller drops this filter.
     */
    private PurgeEvaluator parsePurgeFilter(final JSONObject purgeObj) {
        PurgeEvaluator result = null;
        try {
            final String className = purgeObj.getString("id");
            JSONArray parameter = new JSONArray();
            if (purgeObj.has("param")) {
                parameter = purgeObj.getJSONArray("param");
            }

            // params is never null here, so instantiateByName always takes the
            // instantiate(Context, Map) branch for purge filters, even when there are no
            // parameters.
            final Map<String, String> params = new HashMap<String, String>();
            for (int i = 0; i < parameter.length(); i++) {
                final JSONObject aParam = parameter.getJSONObject(i);
                try {
                    params.put(aParam.getString("key"), aParam.getString("value"));
                } catch (JSONException e) {
                    logger.error("Error in purge evaluator parameter definition - ensure proper key, value pairs");
                }
            }
            result = instantiateByName(PurgeEvaluator.class, className, params);
        } catch (JSONException e) {
            logger.error("Couldn't get purge filters:" + e);
        } catch (ClassNotFoundException e) {
            logger.error("Purge filter class not found:" + e);
        } catch (InstantiationException e) {
            logger.error("Cannot instantiate purge filter class:" + e);
        } catch (IllegalAccessException e) {
            logger.error("Cannot instantiate purge filter class:" + e);
        } catch (ClassCastException e) {
            logger.error("Purge filter class is not a valid class:" + e);
        } catch (SecurityException e) {
            logger.error("Not allowed to instantiate purge filter class:" + e);
        } catch (IllegalArgumentException e) {
            logger.error("Illegal purge filter class arguments:" + e);
        } catch (NoSuchMethodException e) {
            logger.error("No valid purge filter class constructor:" + e);
        } catch (InvocationTargetException e) {
            logger.error("Cannot invoke purge filter class constructor:" + e);
        }

        return result;
    }

    /**
     * Falls back to MSMT_WF_UNDEFINED when the config is null, when it has no msmt_workflow
     * object, or when that object has no id.
     */
    private WorkflowDefinition parseMsmtWorkflow(final JSONObject configJson) {
        WorkflowDefinition workflow = WorkflowParser.WorkflowType.MSMT_WF_UNDEFINED;
        try {
            if (configJson != null && configJson.has("msmt_workflow")) {
                final JSONObject workflowJson = configJson.getJSONObject("msmt_workflow");
                workflow = WorkflowParser.parse(workflowJson.getString("id"));
            }

        } catch (JSONException e) {
            logger.error("Couldn't get msmt workflow from config:" + e);
        }
        return workflow;
    }

    /**
     * An entry that is not a JSON object throws out of the loop, so filters parsed before it are
     * kept and later ones are lost.
     */
    private Collection<PurgeEvaluator> parsePurgeFilters(final JSONObject configJson) {
        final Collection<PurgeEvaluator> result = new ArrayList<PurgeEvaluator>();

        if (configJson != null && configJson.has("purge")) {
            try {
                final JSONArray purgeFilters = configJson.getJSONArray("purge");
                if (purgeFilters != null) {
                    for (int i = 0; i < purgeFilters.length(); i++) {
                        final PurgeEvaluator aPurgeFilter = parsePurgeFilter(purgeFilters.getJSONObject(i));
                        if (aPurgeFilter != null) {
                            result.add(aPurgeFilter);
                        }
                    }
                }
            } catch (JSONException e) {
                logger.error("Couldn't get purge filters:" + e);
            }
        }
        return result;
    }

    private DeviceProfile parseProfile(final JSONObject profileObj) {
        return DeviceProfile.fromJson(profileObj);
    }

    /**
     * Loads implClassName, checks that it is a subtype of clazz (ClassCastException otherwise) and
     * calls its public method named instantiate with the application context, plus params when
     * they are non-null. The method is invoked with a null receiver, so it has to be static.
     */
    private static <T> T instantiateByName(final Class<? extends T> clazz, final String implClassName, final Map<String, String> params) throws ClassNotFoundException,
            InstantiationException, IllegalAccessException, SecurityException, NoSuchMethodException, IllegalArgumentException, InvocationTargetException {

        @SuppressWarnings("unchecked")
        final Class<? extends T> implClass = (Class<? extends T>) Class.forName(implClassName).asSubclass(clazz);
        final T result;
        if (params != null) {
            // the static factory method gets the application context
            final Method instanceMethod = implClass.getMethod("instantiate", Context.class, Map.class);
            result = (T) instanceMethod.invoke(null, AppContext.getContext(), params);
        } else {
            final Method instanceMethod = implClass.getMethod("instantiate", Context.class);
            result = (T) instanceMethod.invoke(null, AppContext.getContext());
        }
        return result;
    }

    /**
     * Checks whether a profile is enabled for the given tag, either via the ui reference in the tag or by using the
     * tag as profile id
     */
    public boolean isEnabledForTag(final String id) {
        boolean result = false;
        // For example, "ui_reference=btn1" is enabled if some profile has the ui reference btn1,
        // and a plain "p1" is enabled if a profile has the id p1. Null or empty tags are never
        // enabled.
        if (!TextUtils.isEmpty(id)) {
            final String uiReference = extractUiReference(id);

            if (!TextUtils.isEmpty(uiReference)) {
                // A tag that references the pending-notification button is enabled regardless of
                // the profiles in this config.
                if (uiReference.equals(AppContext.getContext().getString(R.string.ui_ref_main_pendig_notif))) {
                    logger.debug("Enabling profile for tag referencing the pending notification button");
                    result = true;
                } else {
                    // found an ui reference - if this is one of the enabled
                    // profiles -> use it
                    logger.debug("we handle a profile w/ ui reference - trying to find a referenced ui element in the profiles");
                    final Iterator<DeviceProfile> it = profiles.iterator();
                    while (!result && it.hasNext()) {
                        final DeviceProfile aProfile = it.next();

                        if (uiReference.equals(aProfile.getUiReference())) {
                            result = true;
                        }
                    }
                }
            } else {
                // no ui reference found, try to use the tag as id to match a
                // profile
                final Iterator<DeviceProfile> it = profiles.iterator();
                while (!result && it.hasNext()) {
                    final DeviceProfile aProfile = it.next();
                    if (id.equals(aProfile.getId())) {
                        result = true;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Returns all ordered input tags which have a profile in this config - see #isEnabledForTag(String) for more info
     */
    public static List<String> filterEnabledTags(final String... tags) {
        // Keeps the input order and any duplicates; null entries are dropped because
        // isEnabledForTag rejects them. Calling this may load the config from the provider through
        // getInstance.
        final List<String> result = new ArrayList<String>();

        if (tags != null) {
            final DeviceConfig config = DeviceConfig.getInstance();
            for (final String aTag : tags) {
                if (config.isEnabledForTag(aTag)) {
                    result.add(aTag);
                }
            }
        }

        return result;
    }

    /**
     * Writes APPLIED to this config's row, clears the in-memory virgin flag and then passes the
     * same row URI to the confirmation task. The other fields of the cached instance are not
     * reloaded.
     */
    public void markApplied() {
        updateStatus(ConfigStatus.APPLIED);
        this.virginReading = false;
        syncToServer(this);
    }

    private void updateStatus(final ConfigStatus status) {
        final ContentValues newValues = new ContentValues();
        newValues.put("status", status.toString());
        // Targets the single row addressed by remoteId appended to CONFIG_URI.
        AppContext.getContext().getContentResolver().update(ConfigTable.CONFIG_URI.buildUpon().appendPath(remoteId).build(), newValues, null, null);
    }

    /**
     * enabled_profile is required: getJSONArray throws when it is missing, which is logged and
     * leaves no profiles. Null results from DeviceProfile.fromJson are skipped, and a non-object
     * entry ends the loop while keeping earlier profiles.
     */
    private Collection<DeviceProfile> parseProfiles(final JSONObject configJson) {
        final Collection<DeviceProfile> result = new ArrayList<DeviceProfile>();

        if (configJson != null) {
            try {
                final JSONArray profiles = configJson.getJSONArray("enabled_profile");
                if (profiles != null) {
                    for (int i = 0; i < profiles.length(); i++) {
                        final DeviceProfile aProfile = parseProfile(profiles.getJSONObject(i));
                        if (aProfile != null) {
                            result.add(aProfile);
                        }
                    }
                }
            } catch (JSONException e) {
                logger.error("Couldn't get enabled profiles:" + e);
            }
        }

        return result;
    }

    /**
     * Returns null when the pattern has no match. id must not be null, since Pattern.matcher
     * rejects null.
     */
    public static String extractUiReference(final String id) {
        String result = null;

        final Matcher matcher = UI_REFERENCE_PATTERN.matcher(id);
        if (matcher.find()) {
            result = matcher.group(2).trim();
        }
        return result;
    }

    private void syncToServer(final DeviceConfig config) {
        new ConfigConfirmTask().execute(ConfigTable.CONFIG_URI.buildUpon().appendPath(config.remoteId).build());
    }

    /**
     * Matches only by ui reference, unlike isEnabledForTag, which also accepts a tag equal to a
     * profile id and the pending-notification reference. Without a reference the result is empty,
     * and as a HashSet it keeps no order.
     */
    public Collection<DeviceProfile> findProfilesForTag(final String id) {
        final String uiReference = extractUiReference(id);
        logger.debug("Found ui reference in tag: " + uiReference);
        final Collection<DeviceProfile> result = new HashSet<DeviceProfile>();
        if (uiReference != null) {
            for (DeviceProfile aProfile : profiles) {
                if (uiReference.equals(aProfile.getUiReference())) {
                    result.add(aProfile);
                }
            }
        }
        return result;
    }
}
