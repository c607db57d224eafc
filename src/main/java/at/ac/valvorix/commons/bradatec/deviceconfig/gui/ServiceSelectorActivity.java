/*
 * Runs the service selection screen. onResume refreshes the service list in the background through
 * ServiceListTask, whose result arrives in ServiceResultReceiver; on success loader 0 queries the
 * services and onLoadFinished fills the spinner. A preselected service is found by name and
 * confirmed with an immediate OK click; without one, a name matching a build pattern is selected
 * and an auto commit of OK is started, which a touch or onPause cancels. OK posts the service URI
 * to ServiceSelectorHandler, which chains messages to mark the service, store a default config and
 * start the authenticator. The listener classes reach the package-private fields directly.
 */
package at.ac.valvorix.commons.bradatec.deviceconfig.gui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.LoaderManager;
import android.content.ContentValues;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.os.ResultReceiver;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import at.ac.valvorix.commons.account.BradatecAuthenticatorActivity;
import at.ac.valvorix.commons.droid.application.config.ApplicationConfigPreferences;
import at.ac.valvorix.commons.droid.gui.GuiUtil;
import at.ac.valvorix.commons.droid.util.gui.AutoClickTask;
import at.ac.valvorix.diabcare.bradatec.deviceconfig.persistence.DeviceConfigContract;
import at.ac.valvorix.herzmobil2.R;

import app.bradatec.config.Installation;
import app.bradatec.sync.task.ServiceListTask;

import java.lang.ref.WeakReference;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lets the user pick a service. The list is first refreshed by ServiceListTask and then read
 * through loader 0. OK marks the service as selected, stores a default config and then starts
 * BradatecAuthenticatorActivity.
 */
@SuppressWarnings("deprecation")
public class ServiceSelectorActivity extends Activity
        implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Package-private so the listener classes in this package log through the same logger.
     */
    static final Logger LOG = LoggerFactory.getLogger(ServiceSelectorActivity.class);

    /**
     * Read in onResume as a boolean extra that defaults to true, so preselection runs unless a
     * caller passes false explicitly.
     */
    public static String EXTRA_SERVICE_PRESELECT = "at.ac.valvorix.commons.bradatec.deviceconfig.gui." +
            "ServiceSelectorActivity.EXTRA_SERVICE_PRESELECT";

    /**
     * Each value picks one arrangement of the spinner, intro, OK button, filter, loading and error
     * views in setStatusVisibility.
     */
    enum LoadStatus {
        LOADING_SERVICES,
        SERVICES_LOADED,
        LOAD_ERROR,
        PRESELECT_NOT_FOUND
    }

    /**
     * Stays null until the receiver gets result code 2 and looks it up, which is why
     * LOADING_SERVICES checks it for null.
     */
    private TextView networkErrorView;
    /**
     * Package-private so ErrorDetailToggleListener can show and hide it.
     */
    TextView networkErrorDetailView;
    GuiUtil guiUtil;
    Spinner serviceSpinner;

    /**
     * OkClickListener posts the selected service URI here; onResume posts the start of the
     * visibility clock.
     */
    Handler handler;

    private View loadingView;
    private TextView introView;
    /**
     * Saved before any change so PRESELECT_NOT_FOUND can restore the normal colour after the red
     * no-option text was shown.
     */
    private ColorStateList introTextColors;
    Button okButton;
    private CheckBox filterCheckBox;
    /**
     * Set in onResume; when non-null, onLoadFinished selects by this name and clicks OK itself
     * instead of using the pattern.
     */
    private String preselectedService;

    /**
     * Set only when the pattern preselection finds a match; onPause and AutoClickCancelListener
     * cancel it, and it is not reset to null afterwards.
     */
    AutoClickTask autoClickHandle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LOG.debug("onCreate");

        super.onCreate(savedInstanceState);
        setContentView(R.layout.commons_service_selector);

        // The handler holds the activity weakly, and the delayed finish message checks for a
        // collected activity before use.
        handler = new ServiceSelectorHandler(new WeakReference<Activity>(this));

        serviceSpinner = (Spinner) findViewById(R.id.service_selector_spinner);
        guiUtil = GuiUtil.create();
        loadingView = findViewById(R.id.service_selector_loading_services);
        introView = (TextView) findViewById(R.id.service_selector_intro);
        introTextColors = introView.getTextColors();
        okButton = (Button) findViewById(R.id.service_selector_bt_ok);
        filterCheckBox = (CheckBox) findViewById(R.id.service_selector_filter_appname);

        if (filterCheckBox == null) {
            // the layout has no app name filter -> use an unchecked stand-in check box
            filterCheckBox = new CheckBox(this);
            // Left unchecked so onCreateLoader never adds the app name selection for layouts
            // without the filter.
            filterCheckBox.setChecked(false);
        } else if (ApplicationConfigPreferences.isNonProjectServiceEnabled()) {
            // set up appname-specific filter option
            filterCheckBox.setText(getString(R.string.service_selector_filter_appname,
                    getString(R.string.app_name)));

            filterCheckBox.setOnCheckedChangeListener(new FilterCheckedListener(this));

        } else {
            // Without non-project services the filter is forced on and hidden, so the list only
            // shows names containing the app name.
            filterCheckBox.setChecked(true);
            filterCheckBox.setVisibility(View.GONE);
        }

        okButton.setOnClickListener(new OkClickListener(this));

        serviceSpinner.setOnItemSelectedListener(new ItemSelectedListener(this));
        serviceSpinner.setOnTouchListener(new AutoClickCancelListener(this));
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        LOG.debug("Create loader: {}", id);
        // Only loader id 0 is used in this activity; other ids get no loader.
        if (id != 0) {
            return null;
        }

        String selection = null;
        String[] selectionArgs = null;
        if (filterCheckBox.isChecked()) {
            LOG.debug("We do apply an app name filter");
            // E.g. an app name of Foo gives the argument %foo%, so LOWER(name) like ? keeps names
            // such as myfoo-service in any case; Locale.US keeps the lowercasing independent of
            // the device locale.
            selectionArgs = new String[]{ "%" + getString(R.string.app_name).toLowerCase(Locale
                    .US) + "%"};
            selection = "LOWER(name) like ?";
        }

        // A null projection returns all columns; the adapter and the lookups need name,
        // name_verbose and description.
        return new CursorLoader(this, DeviceConfigContract.ServiceSelectionTable.SERVICE_URI, null
                , selection
                , selectionArgs
                , null);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LOG.debug("onDestroy");
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        LOG.debug("Loader reset");
        ((SimpleCursorAdapter) serviceSpinner.getAdapter()).swapCursor(null);
    }

    @Override
    protected void onPause() {
        LOG.debug("onPause");
        super.onPause();

        // Stops a running auto commit so OK is not clicked while the screen is paused.
        if (autoClickHandle != null) {
            guiUtil.cancelAutoCommit(autoClickHandle);
        }

        if (serviceSpinner != null) {
            // stop handling any further selection events
            serviceSpinner.setEnabled(false);
        }
    }

    @Override
    protected void onResume() {
        LOG.debug("onResume: {}", getIntent().toUri(Intent.URI_INTENT_SCHEME));
        super.onResume();

        // Restarts the one-second visibility clock on every resume, before loading begins.
        handler.obtainMessage(ServiceSelectorHandler.MSG_ON_RESUME).sendToTarget();
        // onPause disabled it
        serviceSpinner.setEnabled(true);

        if (getIntent().getBooleanExtra(EXTRA_SERVICE_PRESELECT, true)) {
            preselectedService = resolvePreselectedService();
            if (preselectedService != null) {
                // The intro names the service that will be chosen, as HTML from the string
                // resource.
                introView.setText(Html.fromHtml(getString(R.string
                        .service_selector_intro_preselect, preselectedService)));
            }
            LOG.debug("Will pre-select service: " + preselectedService);
        } else {
            LOG.debug("No service pre selection requested");
        }

        // Runs on every resume, so coming back to the screen loads the list and repeats the
        // preselection again.
        startServiceLoading();
    }

    /**
     * @return the service name preselection or null if no such decision can be made
     */
    private String resolvePreselectedService() {
        LOG.debug("getServicePreSelection");

        // try the intent URI first and fall back to the installation's service name
        String preSelect = null;
        try {
            // getData() is null when the intent has no URI, which lands in the catch; otherwise a
            // URI ending in /abc yields abc.
            preSelect = getIntent().getData().getLastPathSegment();
            LOG.debug("intent based preselect service: " + preSelect);
        } catch (NullPointerException e) {
            // no intent or intent has no data
            LOG.debug("No service preselection from ID card");
        }

        // Falls back to the installation's service name; if that is null too, onLoadFinished takes
        // the pattern path.
        return preSelect != null ? preSelect : Installation.getServiceName(this);
    }


    private void startServiceLoading() {
        // Hides the spinner and OK while the task runs, so nothing can be chosen from a stale
        // list.
        setStatusVisibility(LoadStatus.LOADING_SERVICES);
        ServiceResultReceiver resultReceiver = new ServiceResultReceiver();
        // The task reports through the receiver, whose handler belongs to this thread, so the
        // result callbacks can touch views.
        new ServiceListTask(resultReceiver).execute();
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        LOG.debug("Finished loading {} available service "
                , data != null ? data.getCount() : 0);

        // Each row shows name_verbose as the first line and description as the second; flag 0
        // turns off the adapter's own requery behaviour.
        SimpleCursorAdapter adapter = new SimpleCursorAdapter(this,
                android.R.layout.simple_list_item_2,
                data,
                new String[] {
                        "name_verbose",
                        "description" },
                new int[] { android.R.id.text1, android.R.id.text2 },
                0);

        serviceSpinner.setAdapter(adapter);

        if (preselectedService != null) {
            // actual service preselection
            LOG.debug("Trying to select service: " + preselectedService);
            // On no match this returns -1 and has already shown the not-found toast.
            int selectedPos = findServiceIndexByName(preselectedService);

            serviceSpinner.setSelection(selectedPos, true);

            if (selectedPos != -1) {
                // the requested service is there -> continue with a virtual click
                okButton.performClick();
            } else {
                // we haven't found the requested service in the service list
                setStatusVisibility(LoadStatus.PRESELECT_NOT_FOUND);
            }
        } else {
            // default service selection based on the build's preselection pattern
            int mbracePosition = findServiceIndexByPattern(R.string.mbrace_preselection);

            serviceSpinner.setSelection(mbracePosition, true);
            if (mbracePosition != -1) {
                // let the user still operate the spinner and start the auto click on OK
                setStatusVisibility(LoadStatus.SERVICES_LOADED);
                // The list stays usable, so the user can still change the selection or touch the
                // spinner to cancel the auto commit of OK.
                autoClickHandle = guiUtil.startAutoCommit(okButton);
            } else {
                // restore the position of the service given by the intent URI
                if (getIntent() != null && getIntent().getData() != null) {
                    // Selects the service from the intent URI if it is in the list; a miss here
                    // shows the not-found toast as well.
                    int myService = findServiceIndexByName(
                            getIntent().getData().getLastPathSegment());
                    LOG.debug("Selecting previously selected position: {}", myService);
                    serviceSpinner.setSelection(myService, true);
                }

                // no service matched the mbrace_preselection pattern
                setStatusVisibility(LoadStatus.PRESELECT_NOT_FOUND);
            }
        }
    }

    /**
     * Only touches the check box when non-project services are enabled; otherwise it keeps the
     * hidden or unattached state from onCreate.
     */
    private void setFilterVisibility(int visibility) {
        if (ApplicationConfigPreferences.isNonProjectServiceEnabled()
                && filterCheckBox != null) {
            filterCheckBox.setVisibility(visibility);
        }
    }

    /**
     * Case-insensitive search on the name column that returns the first matching index, e.g. ABC
     * matches a row named abc; with no match it returns -1 and shows a long not-found toast.
     */
    private int findServiceIndexByName(String preselect) {
        int selectedPos = -1;
        int count = serviceSpinner.getAdapter().getCount();
        for (int i = 0; i < count; i++) {
            // The adapter's getItem moves the shared cursor to row i and returns it, so the column
            // is read from that row.
            Cursor c = (Cursor) serviceSpinner.getAdapter().getItem(i);
            if (c.isClosed()) {
                throw new IllegalStateException("Must not use a closed cursor");
            }

            String serviceName = c.getString(c.getColumnIndex("name"));
            if (serviceName.equalsIgnoreCase(preselect)) {
                selectedPos = i;
                break;
            }
        }

        if (selectedPos < 0) {
            // not a single match?
            LOG.warn(String.format(Locale.ENGLISH, "Pre selected service %s not "
                    + "found in the list of services!", preselect));

            GuiUtil.ToastBuilder builder = GuiUtil.ToastBuilder.create(this
                    , R.layout.nfc_interaction_toast);
            builder.setDuration(Toast.LENGTH_LONG);
            builder.setTextById(R.id.nfcInteractionToastText
                    , R.string.service_selector_toast_preselect_not_found);
            builder.show();
        }

        return selectedPos;
    }

    /**
     * Returns -1 for a non-positive resource id, a blank pattern or no match; matches() needs the
     * whole name to fit, so demo.* matches demo-east but not my-demo.
     */
    private int findServiceIndexByPattern(int resourceId) {
        int selectedPos = -1;

        if (resourceId <= 0) {
            return selectedPos;
        }

        int count = serviceSpinner.getAdapter().getCount();
        String patternString = getString(resourceId).trim();

        if (TextUtils.isEmpty(patternString)) {
            return selectedPos;
        }

        Pattern p = Pattern.compile(patternString);
        Matcher m;
        for (int i = 0; i < count; i++) {
            // Stops after the first match, so the intro text is replaced at most once and a later
            // match cannot change the index.
            if (selectedPos >= 0) {
                break;
            }
            Cursor c = (Cursor) serviceSpinner.getAdapter().getItem(i);
            if (c.isClosed()) {
                throw new IllegalStateException("Cursor of available services is already closed. "
                        + "Cannot preselect service based on regex: " + patternString);
            }

            String serviceName = c.getString(c.getColumnIndex("name"));

            m = p.matcher(serviceName);
            if (m.matches()) {
                LOG.debug("Found match");
                // found a service matching the regex
                selectedPos = i;
                // override the service selection introduction text
                introView.setText(Html.fromHtml(getString(R.string .service_selector_intro_preselect_regex)));
            }
        }

        return selectedPos;
    }

    /**
     * Sets the visibility of every view for the given status; LOAD_ERROR expects the error views
     * to have been looked up first.
     */
    private void setStatusVisibility(LoadStatus status) {
        LOG.debug("Handling visibility for status: " + status);
        switch (status) {
            case LOADING_SERVICES:
                // show only the intro and the loading message
                serviceSpinner.setVisibility(View.INVISIBLE);
                introView.setVisibility(View.VISIBLE);

                okButton.setVisibility(View.INVISIBLE);

                loadingView.setVisibility(View.VISIBLE);

                setFilterVisibility(View.INVISIBLE);
                if (networkErrorView != null) {
                    networkErrorView.setVisibility(View.INVISIBLE);
                }
                if (networkErrorDetailView != null) {
                    networkErrorDetailView.setVisibility(View.INVISIBLE);
                }
                break;
            case LOAD_ERROR:
                serviceSpinner.setVisibility(View.INVISIBLE);
                setFilterVisibility(View.INVISIBLE);

                okButton.setVisibility(View.INVISIBLE);
                introView.setVisibility(View.INVISIBLE);

                loadingView.setVisibility(View.INVISIBLE);

                networkErrorView.setVisibility(View.VISIBLE);

                networkErrorDetailView.setVisibility(View.INVISIBLE);
                break;
            case SERVICES_LOADED:
                serviceSpinner.setVisibility(View.VISIBLE);
                setFilterVisibility(View.VISIBLE);
                okButton.setVisibility(View.VISIBLE);
                // OK is usable only when the loaded list has at least one service.
                okButton.setEnabled(!serviceSpinner.getAdapter().isEmpty());
                introView.setVisibility(View.VISIBLE);

                loadingView.setVisibility(View.INVISIBLE);
                break;
            case PRESELECT_NOT_FOUND:
                // With services present the user picks one by hand; with an empty list only a red
                // message naming the preselected service is left.
                if (!serviceSpinner.getAdapter().isEmpty()) {
                    // show spinner, OK button and filter checkbox but no 'loading...' message
                    serviceSpinner.setVisibility(View.VISIBLE);
                    introView.setVisibility(View.VISIBLE);
                    okButton.setVisibility(View.VISIBLE);
                    okButton.setEnabled(true);
                    setFilterVisibility(View.VISIBLE);
                    loadingView.setVisibility(View.INVISIBLE);
                    // the user has a selection to make -> show the regular intro text
                    introView.setText(R.string.service_selector_intro);
                    introView.setTextColor(introTextColors);
                } else {
                    serviceSpinner.setVisibility(View.GONE);
                    introView.setVisibility(View.VISIBLE);
                    okButton.setVisibility(View.GONE);
                    okButton.setEnabled(false);
                    setFilterVisibility(View.GONE);
                    loadingView.setVisibility(View.INVISIBLE);
                    introView.setText(Html.fromHtml(getString(R.string.service_selector_no_option,
                            preselectedService)));
                    introView.setTextColor(getResources().getColor(android.R.color.holo_red_light));
                }
                break;
        }
    }

    /**
     * Reads the NDEF messages carried by an NFC intent, parses service names from them and returns
     * SERVICE_URI with the first name appended, e.g. abc gives SERVICE_URI/abc. Returns null if
     * the intent or the extra is missing or no name is found.
     */
    public static Uri getServiceUriFromNfcIntent(Intent intent) {
        if (intent != null) {
            Parcelable[] p = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
            if (p != null) {
                NdefMessage[] arr = new NdefMessage[p.length];
                int i = 0;
                for (Parcelable parcelable : p) {
                    arr[i] = (NdefMessage) parcelable;
                    i++;
                }

                // fully qualified: the inherited Context.ServiceName would shadow an import
                at.ac.valvorix.commons.droid.nfc.ndef.ServiceName[] serviceNames =
                        at.ac.valvorix.commons.droid.nfc.ndef.ServiceName.parse(arr);

                if (serviceNames.length > 0) {
                    String name = serviceNames[0].getName();
                    LOG.debug("there was a service name on the tag -> using first one: " + name);

                    return DeviceConfigContract.ServiceSelectionTable.SERVICE_URI.buildUpon().appendPath
                            (name).build();
                }
            }
        }

        return null;
    }


    @SuppressLint("ParcelCreator")
    final class ServiceResultReceiver extends ResultReceiver {

        /**
         * Exposes the outer activity so ErrorDetailToggleListener can reach its views.
         */
        final ServiceSelectorActivity activity = ServiceSelectorActivity.this;

        public ServiceResultReceiver() {
            // The Handler binds to the looper of the constructing thread, here the main thread in
            // startServiceLoading, so onReceiveResult runs there.
            super(new Handler());
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            super.onReceiveResult(resultCode, resultData);

            LOG.debug("Result received: " + resultCode);
            switch (resultCode) {
                case 2:
                    // loading the services failed
                    LOG.error("Couldn't get services");

                    // The error views are looked up only here, just before LOAD_ERROR, which uses
                    // them.
                    networkErrorView = (TextView) findViewById(R.id.service_selector_network_error);
                    networkErrorDetailView = (TextView) findViewById(R.id
                            .service_selector_network_error_detail);
                    if (networkErrorDetailView != null) {
                        String errorDetailMsg = resultData.getString(
                                "at.ac.valvorix.commons.bradatec.AbstractBradatecTask.ERROR_DETAIL_MSG");
                        // The tap toggle is installed only when the task sent a non-empty detail
                        // message.
                        if (!TextUtils.isEmpty(errorDetailMsg)) {
                            networkErrorDetailView.setText(errorDetailMsg);
                            // toggle visibility of detail on tap on the default message
                            networkErrorView.setOnClickListener(new ErrorDetailToggleListener(this));
                        }
                    }

                    setStatusVisibility(ServiceSelectorActivity.LoadStatus.LOAD_ERROR);
                    break;
                case 3:
                    LOG.debug("Loading of services finished");

                    // initLoader reuses loader 0 if it already exists, so later resumes reload
                    // nothing unless the filter restarted it.
                    getLoaderManager().initLoader(0, null, ServiceSelectorActivity.this);

                    break;
            }
        }

    }

    /**
     * Runs the steps after a selection in order: MSG_SERVICE_SELECTED updates the service and
     * posts MSG_PERSIST_DEFAULTS, which inserts the default config and posts
     * MSG_FINISH_AND_NEXT_ACTIVITY with a delay. MSG_ON_RESUME only records the time used for that
     * delay.
     */
    private static final class ServiceSelectorHandler extends Handler {

        private final WeakReference<Activity> activityRef;
        /**
         * Set on each MSG_ON_RESUME; the persist step measures elapsed time from it.
         */
        private long visibilityStartTime;
        /**
         * Kept from MSG_SERVICE_SELECTED until the delayed finish step, which passes it on as
         * intent data.
         */
        private Uri selectedServiceUri;

        private static final int MSG_ON_RESUME = 1;
        /**
         * OkClickListener posts the literal 2, so this value must stay equal to it.
         */
        private static final int MSG_SERVICE_SELECTED = 2;
        private static final int MSG_PERSIST_DEFAULTS = 3;
        private static final int MSG_FINISH_AND_NEXT_ACTIVITY = 4;

        private ServiceSelectorHandler(WeakReference<Activity> activityRef) {
            this.activityRef = activityRef;
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            LOG.debug("ServiceSelectorHandler.handle: " + msg);

            switch (msg.what) {
                case MSG_ON_RESUME:
                    visibilityStartTime = System.currentTimeMillis();
                    LOG.debug("Init min visibility start time: " + visibilityStartTime);
                    break;
                case MSG_SERVICE_SELECTED:
                    selectedServiceUri = (Uri) msg.obj;
                    LOG.debug("Selected service: " + selectedServiceUri);

                    // mark the service as selected
                    ContentValues selectedValues = new ContentValues();
                    selectedValues.put("selected", true);
                    // A null selection with null arguments updates whatever rows the provider maps
                    // to this service URI.
                    activityRef.get().getContentResolver().update(selectedServiceUri, selectedValues, null, null);

                    // kick off persisting default values
                    obtainMessage(ServiceSelectorHandler.MSG_PERSIST_DEFAULTS).sendToTarget();
                    break;
                case MSG_PERSIST_DEFAULTS:
                    LOG.debug("Persisting default config for service");
                    ContentValues initialConfig = new ContentValues();
                    // The default config resource carries a fixed uid, a device config MIME type
                    // and the device language, e.g. en.
                    initialConfig.put("uid", "DEFAULT_CONFIG");
                    initialConfig.put("mimetype",
                            "vnd.android.cursor.item/vnd.ait.deviceconfig");
                    initialConfig.put("language",
                            Locale.getDefault().getLanguage());

                    Uri persistedConfig = activityRef.get().getContentResolver().insert(DeviceConfigContract.ResourceTable.RESOURCE_URI
                            , initialConfig);
                    LOG.debug("Created new resource: " + persistedConfig);

                    // keep the service selector visible for at least one second
                    long selectorVisibility = 1000 - (System.currentTimeMillis() -
                            visibilityStartTime);
                    LOG.debug("Delaying to meet min. visibly time of service selector: " +
                            selectorVisibility);
                    sendEmptyMessageDelayed(MSG_FINISH_AND_NEXT_ACTIVITY, selectorVisibility);
                    break;
                case MSG_FINISH_AND_NEXT_ACTIVITY:
                    LOG.debug("Starting authenticator activity");

                    Activity activity = activityRef.get();
                    // The weakly held activity may be gone after the delay, in which case nothing
                    // is started.
                    if (activity == null) {
                        break;
                    }
                    Intent launchIntent = activity.getIntent();
                    Intent authIntent = new Intent(activity,
                            BradatecAuthenticatorActivity.class);

                    // All extras of the launching intent are passed on, while the data is replaced
                    // by the selected service URI.
                    authIntent.putExtras(launchIntent);
                    authIntent.setData(selectedServiceUri);

                    activity.startActivity(authIntent);
                    // Finishing removes the selector, so going back from the authenticator does
                    // not return here.
                    activity.finish();
                    break;
                default:
                    // Any other what value is only logged.
                    LOG.warn("Unhandled msg: " + msg);
            }
        }
    }
}
