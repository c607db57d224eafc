/*
 * Resolves observation profiles by name and device language and provides the shared base class for
 * the profiles themselves. The nested factory looks first in a static LRU cache, then in the
 * profile content provider, then in a raw app resource that it copies into the provider, and
 * finally starts a background download thread. Profiles are built from the JSON
 * "observation_profile" array, and the "representation" field picks the concrete type. Outcomes
 * reach callers as `ResultReceiver` codes. A dialog fragment reports load errors, and
 * `validateElements` posts element validation errors to a `Handler`.
 */
package at.ac.valvorix.commons.bradatec.observationprofile;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.text.TextUtils;
import android.util.LruCache;
import android.widget.Button;

import app.android.resources.ResourceUtil;
import app.bradatec.config.AppContext;
import app.bradatec.sync.task.ProfileDownloadTask2;

import at.ac.valvorix.commons.droid.gui.GuiUtil;
import at.ac.valvorix.commons.droid.util.gui.AutoClickTask;
import at.ac.valvorix.commons.droid.util.LocaleParser;
import at.ac.valvorix.commons.droid.util.NotifyingCollection;
import at.ac.valvorix.commons.measurement.measurementhelpers.DefaultMeasurementHelper;
import at.ac.valvorix.commons.measurement.measurementhelpers.MeasurementHelper;
import at.ac.valvorix.diabcare.provider.ObservationProfileContract.ProfileTable;
import at.ac.valvorix.herzmobil2.R;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base for concrete profiles: holds the id, language, elements, text, title and help set at parse
 * time. Cached instances are shared between callers, so their element validators are cleared on
 * each cache hit.
 */
public abstract class AbstractObservationProfile implements
        ObservationProfile {

    /**
     * Each instance keeps its own set of loaded profiles, but all instances share the static
     * cache. Call `retrieveProfiles` first, then read results with `getProfiles` or `getProfile`.
     */
    public static class ObservationProfileFactory {

        public static enum ProfileType {
            SINGLEPAGEQUESTIONNAIRE, MULTIPAGETOPICQUESTIONNAIRE, CLASS
        }

        /**
         * `sizeOf` is not overridden, so each entry counts as 1 and at most five profiles stay
         * cached. Keys come from `cacheKey`, and the cache is shared by every factory instance.
         */
        private static final LruCache<String, ObservationProfile> profileCache = new LruCache<String, ObservationProfile>(
                5);

        /**
         * After eviction, the next `loadProfile` call for any profile reads the content provider
         * again.
         */
        public static void clearCache() {
            LOG.debug("Evict observation profile cache");

            profileCache.evictAll();
        }

        public static ObservationProfileFactory create(Context context) {
            return new ObservationProfileFactory(context.getApplicationContext());
        }

        /**
         * Filled only by `loadProfile` and never cleared, so it accumulates every profile this
         * factory instance has loaded. As a `HashSet`, it keeps one entry when the same cached
         * instance is added again.
         */
        private Collection<ObservationProfile> profiles = new HashSet<ObservationProfile>();

        private final Context appContext;

        @SuppressWarnings("serial")
        public static final class ProfileException extends Exception {

            public ProfileException(Throwable cause) {
                super(cause);
            }

            public ProfileException(String message) {
                super(message);
            }
        }

        @SuppressWarnings("serial")
        public static final class ProfileNotFoundException extends Exception {

            public ProfileNotFoundException(String msg) {
                super(msg);
            }
        }

        public static abstract class ObservationProfileFactoryResultReceiver
                extends ResultReceiver {

            public static final String EXTRA_PROFILE = "at.ac.valvorix.commons.bradatec.observationprofile.AbstractObservationProfile.ObservationProfileFactory.ObservationProfileFactoryResultReceiver.EXTRA_PROFILE";

            /**
             * Codes sent to the caller: 1 per profile found locally, 2 for download, 3 when
             * loading a profile fails, and 4 once all requested profiles are handled.
             */
            public static final int RC_OK = 1;

            public static final int RC_DOWNLOAD = RC_OK + 1;

            public static final int RC_ERROR = RC_DOWNLOAD + 1;

            public static final int RC_FINISH = RC_ERROR + 1;

            public ObservationProfileFactoryResultReceiver(Handler handler) {
                super(handler);
            }
        }

        private ObservationProfileFactory(Context context) {
            super();

            if (null == context) {
                throw new IllegalArgumentException(
                        "Must provide a valid context to the factory");
            }

            // Keeps the application context rather than an activity, so the factory does not hold
            // a UI component alive.
            this.appContext = context.getApplicationContext();
        }

        /**
         * Reads the first row's "content" column for the profile URI, filtered by a locale query
         * parameter. No row, or a null column, raises `ProfileNotFoundException`. Every parsed
         * profile is cached under its own name and language, and the last one is returned. An
         * empty array returns null, which `loadProfile` turns into `ProfileNotFoundException`.
         */
        private ObservationProfile loadFromDatabase(String id,
                                                    String locale) throws ProfileNotFoundException, ProfileException {
            String content = null;

            final String[] projection = new String[]{
                    "content"
            };

            final Uri profileUri = ProfileTable.CONTENT_URI
                    .buildUpon()
                    .appendPath(id)
                    .appendQueryParameter("locale", locale)
                    .build();

            final Cursor c = this.appContext.getContentResolver().query(
                    profileUri, projection, null, null, null);

            if (c.moveToFirst()) {
                content = c.getString(c
                        .getColumnIndex("content"));
            }

            c.close();

            if (null == content) {
                throw new ProfileNotFoundException(String.format(
                        Locale.ENGLISH,
                        "Could not retrieve observation profile '%s' for language '%s'",
                        id, locale));
            }

            try {
                JSONObject jsonProfiles = new JSONObject(content);

                ObservationProfile result = null;

                // Caching happens before the name and language check, so a profile that then
                // causes the mismatch exception is still left in the cache.
                for (ObservationProfile profile : parseProfiles(jsonProfiles)) {
                    result = profile;

                    cacheProfile(profile, profile.getName(),
                            profile.getLocale().getLanguage());

                    // every parsed profile must match the requested name and
                    // language
                    if (!profile.getName().equals(id)
                            || !profile.getLocale().getLanguage()
                            .equals(locale)) {
                        LOG.warn(
                                "Retrieved profile language '{}' doesn't match expected: '{}'",
                                profile.getLocale().getLanguage(), locale);

                        LOG.warn("Name '{}' does not match expected '{}'",
                                profile.getName(), id);

                        throw new ProfileException(
                                "Retrieved profile doesn't match language or name!");
                    }

                }

                return result;
            } catch (JSONException e) {
                LOG.error(
                        "Illegal profile definition detected - will remove from persistence store: "
                                + id);

                // Unparseable content is deleted by name and locale so the next attempt does not
                // hit the same bad row. The caller then gets `ProfileException`, not
                // `ProfileNotFoundException`, so this call does not fall back to resources or
                // download.
                int numDeleted = this.appContext
                        .getContentResolver()
                        .delete(ProfileTable.CONTENT_URI,
                                "name = ? AND locale = ? ",
                                new String[]{id, locale});

                LOG.debug("Deleted {} columns for profile {}", numDeleted,
                        id);

                throw new ProfileException(e);
            }
        }

        /**
         * A profile counts as available when `MeasurementHelper.forType` returns something other
         * than `DefaultMeasurementHelper`. Otherwise it is available when the provider has any row
         * under the profile's path; this query applies no locale filter.
         */
        public boolean isAvailable(String profile) {
            boolean result = !DefaultMeasurementHelper.class
                    .isInstance(MeasurementHelper.forType(profile));

            if (!result) {
                Cursor c = this.appContext
                        .getContentResolver()
                        .query(ProfileTable.CONTENT_URI.buildUpon()
                                        .appendPath(profile).build(),
                                new String[]{"_id"}, null, null, null);

                result = c.moveToFirst();

                c.close();
            }

            return result;
        }

        /**
         * Returns the live set, not a copy, so later loads by this factory show up in the returned
         * collection.
         */
        public Collection<ObservationProfile> getProfiles() {

            LOG.debug("Returning profiles: " + this.profiles
                    + " from factory: " + this);

            return this.profiles;
        }

        /**
         * Handles each id independently. A profile found in cache or store sends `RC_OK`. One that
         * was not found is tried from raw resources and otherwise downloaded on a new thread. A
         * `ProfileException` sends `RC_ERROR` and moves on to the next id. `RC_FINISH` is sent
         * right away when no download was started; otherwise a `NetworkWaitNotifier` is attached
         * to the pending-thread collection. Example: ids {"a","b"}, with "a" in the store and "b"
         * only in resources, gives `RC_OK` for "a", inserts and loads "b" through the recursive
         * call, then sends `RC_FINISH`.
         */
        public void retrieveProfiles(String[] profileIds,
                                     final ObservationProfileFactoryResultReceiver resultReceiver) {

            LOG.debug("Will retrieve these profiles: "
                    + Arrays.asList(profileIds) + " using factory: "
                    + this.hashCode());


            // Every id in this call is resolved against the device's current language.
            final Locale defaultLocale = Locale.getDefault();
            NotifyingCollection<Long> networkThreads = new NotifyingCollection<Long>();

            for (String profileToRetrieve : profileIds) {
                LOG.debug("retrieving " + profileToRetrieve);

                try {

                    // is the profile already available in the persistence
                    // store?
                    loadProfile(profileToRetrieve, defaultLocale);

                    LOG.debug(
                            "persisted profile retrieved ok - receiver:"
                                    + resultReceiver + " with factory: "
                                    + this);

                    if (resultReceiver != null) {
                        resultReceiver.send(
                                ObservationProfileFactoryResultReceiver.RC_OK,
                                Bundle.EMPTY);
                    }

                } catch (ProfileNotFoundException e) {
                    LOG.warn(
                            "Profile "
                                    + profileToRetrieve
                                    + " not found in persistence store - will try to get it from the resorces and network");

                    // may be android resources hold the profile?

                    boolean localResFound = this.loadFromResources(profileToRetrieve);

                    if (localResFound) {
                        LOG.debug("Local resource found");

                        // The resource has just been inserted into the provider, so this recursive
                        // call loads it from there. It passes a null receiver, so the original
                        // receiver gets no `RC_OK` for this profile.
                        retrieveProfiles(new String[]{profileToRetrieve}, null);

                    } else {

                        LOG.debug("Thread: "
                                + Thread.currentThread().getId());

                        Thread t = new Thread(new ProfileDownloadTask(this,
                                profileToRetrieve, resultReceiver,
                                networkThreads));
                        // The thread id is registered before `start()`, so the collection already
                        // contains it when the task begins running.
                        synchronized (networkThreads) {
                            networkThreads.add(t.getId());
                        }
                        t.start();
                    }
                } catch (ProfileException e) {
                    LOG.error(e.toString());

                    if (resultReceiver != null) {
                        resultReceiver.send(
                                ObservationProfileFactoryResultReceiver.RC_ERROR,
                                Bundle.EMPTY);
                    }
                }
            }

            LOG.debug("Still waiting for " + networkThreads.size()
                    + " network operations to send factory result to "
                    + resultReceiver);

            // With pending downloads, the final result is left to the listener set on the
            // collection instead of being sent here.
            if (!networkThreads.isEmpty()) {
                networkThreads.setEmptyListener(new NetworkWaitNotifier(this,
                        resultReceiver));
            } else {
                LOG.debug("All profiles have been handled by the factory");

                sendResult(resultReceiver, ObservationProfileFactoryResultReceiver.RC_FINISH);
            }
        }

        /**
         * Builds the provider URI for the profile and runs `ProfileDownloadTask2`, whose status
         * codes `DownloadResultReceiver` turns into messages on the given handler.
         */
        void downloadProfile(String profileId, Handler handler) {

            Uri tripsUri = ProfileTable.CONTENT_URI.buildUpon()
                    .appendPath(profileId).build();

            ProfileDownloadTask2 profileDownload = new ProfileDownloadTask2(
                    new DownloadResultReceiver(profileId, handler));
            profileDownload.execute(new Uri[]{tripsUri});
        }

        /**
         * Maps download status codes to caller handler messages: 1 (started) only logs, 2 (failed)
         * sends message 3, and 3 (finished) sends message 1. Any other code is ignored. The
         * profileId argument is not stored.
         */
        @SuppressLint("ParcelCreator")
        private static final class DownloadResultReceiver
                extends ResultReceiver {

            private final Handler handler;

            public DownloadResultReceiver(String profileId, Handler handler) {
                // With a null handler, `onReceiveResult` runs directly on the thread that calls
                // `send`, and only the explicit `sendEmptyMessage` calls move work to the caller's
                // looper.
                super(null);
                this.handler = handler;
            }

            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                super.onReceiveResult(resultCode, resultData);

                LOG.debug("Result received: " + resultCode);

                switch (resultCode) {
                    // download started
                    case 1:

                        LOG.debug("Downloading custom profile started");

                        break;

                    // download failed: report an error to the caller
                    case 2:

                        LOG.debug("Download of custom profile failed");

                        this.handler.sendEmptyMessage(3);

                        break;

                    // download finished: report success to the caller
                    case 3:

                        LOG.debug("Downloading custom profile completed successfully");

                        LOG.debug("Thread: "
                                + Thread.currentThread().getId());
                        LOG.debug("Will use looper: " + this.handler.getLooper());

                        boolean sent = this.handler.sendEmptyMessage(1);

                        LOG.debug("Informed caller about success: " + sent);

                        break;
                }
            }
        }

        /**
         * Looks up the key built from name and language. On a hit, the instance's validators are
         * cleared first, because the same object is handed to every caller that hits the cache.
         */
        private ObservationProfile getCachedProfile(String profile,
                                                    String locale) {
            ObservationProfile result = null;

            if (null != profileCache) {
                result = profileCache
                        .get(cacheKey(profile, locale));

                if (null != result) {
                    result.clearValidators();
                }
            }
            return result;
        }

        /**
         * Looks up a raw resource named by the lower-cased profile name, so "Weight" maps to raw
         * "weight". Invalid JSON, or a first entry whose language differs from the device's,
         * returns false without inserting. Otherwise the JSON is inserted with its language code
         * and the name as passed, and the method returns true. It also returns true when the
         * language string is empty, even though nothing is inserted in that case.
         */
        private boolean loadFromResources(String observationProfileName) {

            boolean result = false;

            Resources res = appContext.getResources();
            int id = res.getIdentifier(observationProfileName.toLowerCase(Locale.ENGLISH), "raw", appContext.getPackageName());

            if (id > 0) {

                String jsonRes = ResourceUtil.readRawResource(id);

                String locale = "";
                try {

                    JSONObject obj = new JSONObject(jsonRes);
                    // Only the first array entry's language is checked, so it decides for the
                    // whole resource.
                    JSONObject prof = obj.getJSONArray("observation_profile").getJSONObject(0);

                    locale = prof.getString("language");

                    if (!Locale.getDefault().getLanguage().equals(new Locale(locale).getLanguage())) {
                        LOG.error("Retrieved profile is not of current locale...");

                        return result;
                    }

                } catch (JSONException ex) {
                    LOG.error("Invalid JSON in resources for profile: " + observationProfileName);
                    return result;
                }

                if (!TextUtils.isEmpty(locale)) {

                    ContentValues cv = new ContentValues();
                    cv.put("content", jsonRes);
                    cv.put("locale", new Locale(locale).getLanguage());
                    cv.put("name", observationProfileName);

                    appContext.getContentResolver().insert(ProfileTable.CONTENT_URI, cv);

                    LOG.debug("Inserted the profile from the resources: " + observationProfileName);
                }
            } else {
                LOG.warn("No local resource found for the profile: " + observationProfileName);
            }

            // When `id > 0`, every path that reaches this line returns true; the early returns
            // above are the only way to report false for an existing resource.
            return id > 0 ? true : result;
        }

        /**
         * Null-safe helper, so a call made with a null receiver, such as the recursive one in
         * `retrieveProfiles`, sends nothing.
         */
        void sendResult(ObservationProfileFactoryResultReceiver resultReceiver, int resultCode) {

            if (resultReceiver != null) {
                resultReceiver.send(resultCode,
                        Bundle.EMPTY);
            }

        }

        /**
         * Linear search over the profiles this instance has loaded. It returns the first one whose
         * name matches exactly, whatever its locale. A null or empty id returns null.
         */
        public ObservationProfile getProfile(String profileId) {

            ObservationProfile profile = null;

            if (TextUtils.isEmpty(profileId)) {
                return profile;
            }

            for (ObservationProfile prof : this.profiles) {

                if (prof.getName().equals(profileId)) {
                    profile = prof;
                    break;
                }
            }
            return profile;
        }

        /**
         * Throws on an empty name, and falls back to the default locale when locale is null. Only
         * the language part is used, so "de_AT" and "de_DE" resolve to the same "de" entry. The
         * resolved profile, whether from cache or database, is added to this instance's set.
         */
        private void loadProfile(String profile, Locale locale)
                throws ProfileNotFoundException, ProfileException {

            if (TextUtils.isEmpty(profile)) {
                throw new IllegalArgumentException(
                        "Must provide a name for a observation profile to retrieve");
            }

            if (null == locale) {
                locale = Locale.getDefault();
            }

            ObservationProfile result = getCachedProfile(profile,
                    locale.getLanguage());
            if (result == null) {
                LOG.debug("Couldn't get profile from cache");

                // not in the cache - retrieve from DB
                result = loadFromDatabase(profile, locale.getLanguage());

                if (null == result) {
                    LOG.error("The content retrieved from the database did not hold the correct profile (ID mismatch)");

                    throw new ProfileNotFoundException(
                            String.format(
                                    Locale.ENGLISH,
                                    "The profile definition did not contain the profile '%s' for locale '%s'",
                                    profile, locale.toString()));
                }

            } else {
                LOG.debug(String
                        .format(Locale.ENGLISH,
                                "Observation profile '%s' for locale '%s' retrieved from cache",
                                profile, locale.toString()));
            }
            try {

                this.profiles.add(result);
            } catch (NullPointerException e) {
                LOG.warn("Cannot add NULL profile to the result set - ignoring");
            }
            LOG.debug("Retrieved profile: " + this.profiles);
        }

        /**
         * Builds one profile per array entry. "id", "representation", "language" and "elements"
         * are required; a missing one raises `JSONException`, which becomes `ProfileException`.
         * "text", "title" and "help" default to an empty string.
         */
        private ObservationProfile[] parseProfiles(JSONObject profiles)
                throws ProfileException {
            try {
                JSONArray profileArray = profiles.getJSONArray("observation_profile");
                ObservationProfile[] result = new ObservationProfile[profileArray
                        .length()];

                for (int i = 0; i < profileArray.length(); i++) {
                    JSONObject profile = profileArray.getJSONObject(i);

                    String id = profile.getString("id");
                    String reprType = profile.getString("representation");
                    String language = profile.getString("language");

                    // set to default in case no explicit profile type has been
                    // provided
                    ProfileType ptype = ProfileType.CLASS;
                    try {
                        // The match ignores case, so "singlePageQuestionnaire" selects
                        // `SINGLEPAGEQUESTIONNAIRE`. Any value that is not an enum name keeps
                        // `CLASS` and is then treated as a class name.
                        ptype = ProfileType
                                .valueOf(reprType.toUpperCase(Locale.ENGLISH));
                    } catch (IllegalArgumentException e) {
                        LOG.debug("No default profile type: using class instead: "
                                + reprType);
                    }

                    List<ObservationProfileElement> elements = ObservationProfileElement.listElements(profile.getJSONArray("elements"));

                    final String text = profile.optString("text", "");
                    final String titel = profile.optString("title", "");
                    String help = profile.optString("help", "");

                    switch (ptype) {
                        case SINGLEPAGEQUESTIONNAIRE:
                            LOG.debug("Creating single page questionnaire profile");

                            result[i] = SinglePageQuestionairProfile.create(id,
                                    LocaleParser.parse(language),
                                    elements,
                                    text, titel);
                            break;

                        case MULTIPAGETOPICQUESTIONNAIRE:

                            result[i] = MultiPageTopicQuestionnaire.create(id, LocaleParser.parse(language),
                                    elements,
                                    text, titel);
                            break;

                        case CLASS:

                            // A single-page profile is created first, so it stays in place
                            // whenever the reflective lookup or invocation below fails with one of
                            // the caught exceptions.
                            result[i] = SinglePageQuestionairProfile.create(id,
                                    LocaleParser.parse(language), elements, text, titel);

                            try {
                                Method instantiate = null;

                                try {

                                    // The target class must have a public static `create(String,
                                    // Locale, List, String, String)` method. The name is tried as
                                    // given, then under the app package plus
                                    // ".gui.observationprofile.", then under this package.
                                    // Example: "class" itself fails all three lookups, and the
                                    // single-page fallback is kept.
                                    instantiate = Class
                                            .forName(reprType)
                                            .getMethod("create", new Class[]{String.class, Locale.class, List.class, String.class, String.class});
                                } catch (ClassNotFoundException e) {

                                    try {
                                        LOG.debug("Class not found - retry as simple name: "
                                                + reprType);

                                        String packageName = AppContext.getContext().getPackageName();

                                        instantiate = Class
                                                .forName(
                                                        packageName + ".gui.observationprofile." + reprType)
                                                .getMethod(
                                                        "create",
                                                        new Class[]{String.class,
                                                                Locale.class, List.class, String.class, String.class});
                                    } catch (ClassNotFoundException e1) {

                                        LOG.debug("Class not found - retry as simple name in commons package: "
                                                + reprType);

                                        instantiate = Class.forName("at.ac.valvorix.commons.bradatec.observationprofile." + reprType).getMethod("create",
                                                new Class[]{String.class,
                                                        Locale.class, List.class, String.class, String.class});

                                    }
                                }

                                // The first argument is null because `create` is static.
                                result[i] = (AbstractObservationProfile) instantiate
                                        .invoke(null, new Object[]{id,
                                                LocaleParser.parse(language), elements, text, titel});

                            } catch (ClassNotFoundException e) {
                                LOG.error("Couldn't instantiate the ObservationProfileType: "
                                        + reprType + " reason: " + e);
                            } catch (NoSuchMethodException e) {
                                LOG.error("Couldn't instantiate the ObservationProfileType: "
                                        + reprType + " reason: " + e);
                            } catch (IllegalArgumentException e) {
                                LOG.error("Couldn't instantiate the ObservationProfileType: "
                                        + reprType + " reason: " + e);
                            } catch (IllegalAccessException e) {
                                LOG.error("Couldn't instantiate the ObservationProfileType: "
                                        + reprType + " reason: " + e);
                            } catch (InvocationTargetException e) {
                                LOG.error("Couldn't instantiate the ObservationProfileType: "
                                        + reprType + " reason: " + e);
                            }
                            break;
                    }

                    // Help is applied after construction, to whichever instance the switch left in
                    // `result[i]`.
                    result[i].setHelp(help);
                }

                return result;
            } catch (JSONException e) {
                throw new ProfileException(e);
            }
        }

        /**
         * Stores the profile under the concatenated key and returns the same instance.
         */
        private ObservationProfile cacheProfile(ObservationProfile profile,
                                                String id, String locale) {

            if (null != profileCache) {
                profileCache.put(cacheKey(id, locale), profile);
            }

            return profile;
        }

        /**
         * Plain concatenation with no separator: id "weight" and locale "de" give "weightde".
         */
        private String cacheKey(String id, String locale) {
            return id + locale;
        }
    }

    /**
     * Delivers its messages to the supplied `HandlerCallback`; `validateElements` sends message 4
     * through it.
     */
    public static class CallbackHandler extends Handler {

        public CallbackHandler(HandlerCallback callback) {
            super(callback);
        }
    }

    /**
     * Error dialog that names the failed profile, taken from the `PROFILE_ID_EXTRA` argument
     * (empty if absent), and offers only a cancel button. While resumed, it runs `GuiUtil`'s
     * auto-commit on that button.
     */
    public static class ProfileLoadErrorDialogFragment extends DialogFragment {

        public static String PROFILE_ID_EXTRA = "ProfileLoadErrorDialogFragment.PROFILE_ID";

        final GuiUtil guiUtil;
        /**
         * Tracks the auto-commit started in `onResume` so that `onPause` or a later resume can
         * cancel it before another one is started.
         */
        private AutoClickTask pendingAutoCommit;

        public ProfileLoadErrorDialogFragment() {
            this.guiUtil = GuiUtil.create();
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(
                    getActivity());

            String id = "";
            if (getArguments() != null
                    && getArguments().containsKey(PROFILE_ID_EXTRA)) {
                id = getArguments().getString(PROFILE_ID_EXTRA);
            }

            // The profile id is substituted into the localized message format.
            builder.setIcon(R.drawable.error_74x74)
                    .setMessage(
                            getActivity().getString(
                                    R.string.custom_profile_load_error_msg, id))
                    .setTitle(R.string.custom_profile_load_error_title);

            builder.setNegativeButton(android.R.string.cancel,
                    new LoadErrorCancelListener(this));

            return builder.create();
        }

        @Override
        public void onPause() {
            super.onPause();

            LOG.debug("onPause");

            // Cancels the pending task through `GuiUtil` when the fragment leaves the foreground.
            if (null != this.pendingAutoCommit) {
                LOG.debug("We do have a pending autoCommit");

                this.guiUtil.cancelAutoCommit(this.pendingAutoCommit);
            }
        }

        @Override
        public void onResume() {
            super.onResume();

            // `DialogFragment` shows the dialog before `onResume`, so the negative button already
            // exists here. The cast holds because `onCreateDialog` returns an `AlertDialog`.
            final AlertDialog a = (AlertDialog) getDialog();
            final Button b = a.getButton(AlertDialog.BUTTON_NEGATIVE);

            // A resume without a prior pause, or with a task still attached, cancels the old task
            // so only one runs at a time.
            if (null != this.pendingAutoCommit) {
                LOG.debug("Cancelling a current auto commit first before starting the new one");
                this.pendingAutoCommit.cancel(true);
            }

            this.pendingAutoCommit = this.guiUtil.startAutoCommit(b);
        }
    }

    /**
     * Callback type accepted by `CallbackHandler`.
     */
    public static interface HandlerCallback extends Handler.Callback {
    }

    /**
     * Package-visible logger, also used by the nested factory and receiver classes.
     */
    static final Logger LOG = LoggerFactory
            .getLogger(AbstractObservationProfile.class);

    protected final String mId;

    protected final Locale mLanguage;

    protected final List<ObservationProfileElement> mElements;

    protected final String mText;

    /**
     * Not final because `parseProfiles` sets it after the profile has been created.
     */
    protected String mHelp;

    protected final String mTitle;

    /**
     * Stores the list it is given, so `clearValidators` and `validateElements` operate on the
     * caller's list.
     */
    protected AbstractObservationProfile(String id, Locale language,
                                         List<ObservationProfileElement> elements, String text, String title) {
        this.mId = id;
        this.mLanguage = language;
        this.mElements = elements;
        this.mText = text;
        this.mTitle = title;
    }

    @Override
    public void clearValidators() {

        // Runs on each cache hit, so validators added by an earlier user of the shared instance do
        // not carry over.
        for (ObservationProfileElement element : this.mElements) {
            element.clearInputValidators();
        }
    }

    @Override
    public String getHelp() {
        return this.mHelp;
    }

    @Override
    public String getText() {
        return this.mText;
    }

    @Override
    public String getTitle() {
        return this.mTitle;
    }

    @Override
    public void setHelp(String help) {
        this.mHelp = help;
    }

    @Override
    public String toString() {
        // Identity-based form such as "weight@1a2b3c" (illustrative), so two instances with the
        // same id remain distinguishable in logs.
        return this.mId + "@" + Integer.toHexString(hashCode());
    }

    /**
     * Collects the results of each element's `validate()` into one list. If any are present and a
     * handler is given, it sends message 4 with the list as the message object. It returns true
     * only when the list is empty. Example: two elements returning [e1] and [] produce [e1], send
     * message 4 and return false.
     */
    protected boolean validateElements(CallbackHandler eventHandler) {

        List<Object> result = new ArrayList<Object>();

        for (ObservationProfileElement currentElement : this.mElements) {

            List<?> validatorResults = currentElement
                    .validate();
            result.addAll(validatorResults);
        }

        LOG.debug("Got validation errors: " + result);

        if (!result.isEmpty()) {
            LOG.info("We've got validation errors");

            if (eventHandler != null) {
                // message 4: validation errors
                eventHandler.sendMessage(eventHandler.obtainMessage(
                        4, result));
            }
        }

        return result.isEmpty();
    }
}
