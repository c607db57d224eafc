/*
 * Shows stored measurements as a list, newest first, with a filter dialog whose check boxes are
 * saved in the app preferences and decide which measurement types, and whether discarded
 * measurements, are hidden. ObservationListFragment starts an ObservationListLoader. On a worker
 * thread the loader turns the filter preferences into a selection, queries the measurements
 * provider, and resolves each row's sync-status icon, date and reference value into LogEntries. A
 * ContentObserver on the measurements URI makes the loader reload after every change.
 * ObservationAdapter picks a layout per type and, for each row it binds, cancels the row's
 * previous LogTitle task and starts a new one that loads that measurement's observations into the
 * row's view holder. The loader tells FilterTitleHandler whether a filter is active so the
 * activity title can show a filter hint; the activity also takes NFC tag intents during credential
 * validation and keeps the credentials for the edit screen.
 */
package at.ac.valvorix.diabcare.gui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.ListFragment;
import android.app.LoaderManager;
import android.app.PendingIntent;
import android.content.AsyncTaskLoader;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.TimeFormatException;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.auth.ui.LocalAuthenticator;
import app.bradatec.config.AppContext;
import app.util.format.HexDumper;
import app.sync.model.SyncContract;
import app.nfc.NfcHelper;

import at.ac.valvorix.commons.droid.analytics.PiwikAnalytics;
import at.ac.valvorix.commons.droid.application.config.ApplicationConfigPreferences;
import at.ac.valvorix.commons.droid.gui.GuiUtil;
import at.ac.valvorix.commons.droid.security.authentication.AppAuthCredentials;
import at.ac.valvorix.commons.droid.security.authentication.NfcTag;
import at.ac.valvorix.commons.droid.util.gui.InactivityTimer;
import at.ac.valvorix.commons.bradatec.observationprofile.ObservationProfile;
import at.ac.valvorix.commons.measurement.measurementhelpers.CustomProfileHelper;
import at.ac.valvorix.commons.measurement.measurementhelpers.MdcDevSpecProfileBp;
import at.ac.valvorix.commons.measurement.measurementhelpers.MdcDevSpecProfileGlucose;
import at.ac.valvorix.commons.measurement.measurementhelpers.MdcDevSpecProfileScale;
import at.ac.valvorix.commons.measurement.measurementhelpers.MdcDevSpecProfileVndAitActivity;
import at.ac.valvorix.commons.measurement.measurementhelpers.MdcDevSpecProfileVndAitComment;
import at.ac.valvorix.commons.measurement.measurementhelpers.MdcDevSpecProfileVndAitNote;
import at.ac.valvorix.commons.measurement.measurementhelpers.MdcDevSpecProfileVndAitStepcounter;
import at.ac.valvorix.commons.measurement.measurementhelpers.MdcDevSpecProfileVndAitUnknown;
import at.ac.valvorix.commons.measurement.measurementhelpers.MdcDevSpecProfileVndAitWellbeing;
import at.ac.valvorix.commons.measurement.measurementhelpers.MeasurementHelper;
import at.ac.valvorix.diabcare.nfc2.NFCAwareActivity;
import at.ac.valvorix.diabcare.persistence.ObservationContract;
import at.ac.valvorix.diabcare.provider.ObservationProfileContract;
import at.ac.valvorix.diabcare.sync.AutoUnregisterObserver;
import at.ac.valvorix.diabcare.sync.ObservationSyncAdapter;
import at.ac.valvorix.herzmobil2.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.RejectedExecutionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ObservationLogFragmentActivity extends Activity {


    /**
     * One static logger is shared by the activity and all its nested classes, including the loader
     * and the tasks running on worker threads.
     */
    final static Logger logger = LoggerFactory
            .getLogger(ObservationLogFragmentActivity.class);
    /**
     * Static, so it is shared by every instance and outlives the activity; it is overwritten from
     * the current intent on each onResume and read by
     * ObservationListFragment.startObservationEdit, where it may still be null.
     */
    static AppAuthCredentials authCredentials;
    /**
     * Created lazily on the first onResume and kept for the rest of the activity's life;
     * onNewIntent calls it without a null check, so it relies on an earlier onResume having set
     * it.
     */
    private LocalAuthenticator nfcDispatcher;

    /**
     * Reopens this same activity with FLAG_ACTIVITY_SINGLE_TOP; foreground NFC dispatch uses it,
     * so tag intents reach onNewIntent on the running instance instead of starting a new one.
     */
    private PendingIntent pendingIntent;


    /**
     * Set only when onCreate builds a new list fragment; when the framework restores an existing
     * fragment this field stays null.
     */
    private volatile FilterTitleHandler listHandler;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PiwikAnalytics.init(this);
        logger.debug("Creating ObservationLogFragmentActivity");

        FragmentManager fm = getFragmentManager();

        // A fragment already in the content container means the framework restored it from saved
        // state, so a second list fragment is not added on top of it.
        Fragment fragment = fm.findFragmentById(android.R.id.content);

        if (fragment == null) {
            // Built here on the main thread, so its messages are handled on that thread even when
            // the loader sends them from a worker; it also captures the title the activity has at
            // this moment as the unfiltered title.
            listHandler = new FilterTitleHandler(this);
            // The handler is handed to the fragment before the transaction commits, so the loader
            // the fragment creates later can report filter changes through it.
            fragment = ObservationListFragment
                    .newInstance(listHandler);
            fm.beginTransaction().add(android.R.id.content, fragment).commit();
        }
        Intent intent = new Intent(this, ObservationLogFragmentActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 0 and no flags; the same PendingIntent is passed to
        // NfcHelper.enableDispatch in every onResume.
        pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The fragment's onCreateOptionsMenu runs after this for the same menu and looks up the
        // sync item that is inflated here.
        getMenuInflater().inflate(R.menu.observation_browser, menu);
        return true;
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent lets the onResume that follows onNewIntent read credentials
        // from this newest intent through getIntent().
        setIntent(intent);

        logger.debug("onNewIntent");

        // Tag intents are only used while the authenticator's validation dialog is open; at any
        // other time they are logged and dropped.
        if (nfcDispatcher.isValidationDialogShowing()) {
            logger.debug("intent during validation of NFC ID");
            if (NfcAdapter.ACTION_TECH_DISCOVERED.equals(intent.getAction())) {

                // EXTRA_ID carries the raw tag identifier bytes; they are logged as hex and
                // wrapped into an NfcTag credential.
                final byte[] tagId = intent
                        .getByteArrayExtra(NfcAdapter.EXTRA_ID);
                logger.debug("Tag Id: " + HexDumper.toHex(tagId));
                // The intent was already stored above; setting it again keeps getIntent() pointing
                // at the same object that receives the credentials on the next line.
                setIntent(intent);
                // The tag is stored as credentials inside the stored intent; in the onResume that
                // follows, authenticateFromIntent runs and getCredentialsFromIntent(getIntent())
                // can read these credentials.
                LocalAuthenticator.setCredentialsInIntent(intent, new NfcTag(tagId));
            }
        } else {
            logger.debug("No authentication dlg is shown");
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_filter:
                logger.debug("Showing filter in observation browser");
                // Passes null because the menu path has no clicked view; the same method serves as
                // a click handler declared in a layout.
                xmlOpenFilterDlg(null);
                return true;
            case R.id.menu_help:
                logger.debug("Showing help for observation browser");
                GuiUtil.showHelpDialog(getFragmentManager(),
                        R.layout.observation_browser_help);
                return true;
            case R.id.menu_request_sync:
                logger.debug("Requested to sync more observations");
                // Returning false lets the framework go on to the fragment's
                // onOptionsItemSelected, which is where the sync request is made; the default
                // branch also passes items on when super returns false.
                return false;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Foreground dispatch is switched off on every pause and back on in onResume, so NFC
        // intents go to this activity only while it is in the foreground.
        NfcHelper.disableDispatch(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        logger.debug("ObsLogFragmentActivity.onResume");
        // Enabled again on every resume with the single-top PendingIntent from onCreate.
        NfcHelper.enableDispatch(this, pendingIntent);

        if (nfcDispatcher == null) {
            nfcDispatcher = new LocalAuthenticator(this);
        }
        // Runs on every resume, including the one right after onNewIntent, so a tag read during
        // validation is processed here.
        nfcDispatcher.authenticateFromIntent();

        // Reads the credentials from whatever intent is stored now, which may be the tag intent
        // that onNewIntent attached them to.
        authCredentials = NFCAwareActivity.getCredentialsFromIntent(getIntent());
        // A resume counts as user activity, so the inactivity timer restarts whenever the screen
        // comes back.
        onUserInteraction();
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();

        // Every touch or key event on this activity restarts the shared inactivity timer.
        InactivityTimer.getInstance().onUserActivity(this);

    }

    /**
     * Public and takes a View so that a layout can name it as an onClick handler; v is not used.
     */
    public void xmlOpenFilterDlg(View v) {
        logger.debug("Open filter dlg by icon click");
        DialogFragment filterDlg = new FilterDlg();
        // Uses the class name as the fragment tag.
        filterDlg.show(getFragmentManager(), FilterDlg.class.getName());
    }


    /**
     * All types of observations we deal with, mapping them to the resource ids
     * of both the checkboxes in the layout file as well as keys in the
     * application preferences.
     */
    static final class FilterOption {
        /**
         * Application context
         */
        private final static Context appContext = AppContext.getContext();
        /**
         * All known filter options.
         */
        public final static FilterOption[] options = {
                new FilterOption(
                        MdcDevSpecProfileBp.MSMT_TYPE,
                        R.id.filter_cb_bloodpressure,
                        appContext
                                .getString(R.string.obs_log_filter_blood_pressure_key)),
                new FilterOption(
                        MdcDevSpecProfileGlucose.MSMT_TYPE,
                        R.id.filter_cb_blood_sugar,
                        appContext
                                .getString(R.string.obs_log_filter_blood_sugar_key)),
                new FilterOption(
                        MdcDevSpecProfileScale.MSMT_TYPE,
                        R.id.filter_cb_weight,
                        appContext.getString(R.string.obs_log_filter_weight_key)),
                new FilterOption(
                        MdcDevSpecProfileVndAitActivity.MSMT_TYPE,
                        R.id.filter_cb_hf_cardio,
                        appContext
                                .getString(R.string.obs_log_filter_hf_cardio_key)),
                new FilterOption(
                        MdcDevSpecProfileVndAitWellbeing.MSMT_TYPE,
                        R.id.filter_cb_wellbeing,
                        appContext
                                .getString(R.string.obs_log_filter_wellbeing_key)),
                // precise wellbeing msmts. are shown w/ the filter for the
                // regular wellbeing
                new FilterOption(
                        MdcDevSpecProfileVndAitWellbeing.MSMT_TYPE_PRECISE,
                        R.id.filter_cb_wellbeing,
                        appContext
                                .getString(R.string.obs_log_filter_wellbeing_key)),
                new FilterOption(
                        MdcDevSpecProfileVndAitComment.MSMT_TYPE,
                        R.id.filter_cb_comment,
                        appContext.getString(R.string.obs_log_filter_comment_key)),
                new FilterOption(
                        MdcDevSpecProfileVndAitNote.MSMT_TYPE,
                        R.id.filter_cb_note,
                        appContext.getString(R.string.obs_log_filter_note_key)),
                new FilterOption(
                        MdcDevSpecProfileVndAitStepcounter.MSMT_TYPE,
                        R.id.filter_cb_stepcounter,
                        appContext
                                .getString(R.string.obs_log_filter_stepcounter_key)),
                new FilterOption(
                        appContext.getString(R.string.ui_ref_q_medication_intake),
                        R.id.filter_cb_ui_ref_q_medication_intake,
                        appContext
                                .getString(R.string.obs_log_filter_ui_ref_q_medication_intake)),
                new FilterOption(
                        appContext.getString(R.string.ui_ref_main_pendig_notif),
                        R.id.filter_cb_other, appContext.getString(R.string.questionair)),
                new FilterOption(
                        appContext.getString(R.string.ui_ref_glucose_suppl),
                        R.id.filter_cb_glucose_suppl,
                        appContext
                                .getString(R.string.mdc_dev_spec_profile_vnd_ait_glucose_suppl))};
        /**
         * Measurement type (or UI reference) this option filters
         */
        final String msmtType;
        /**
         * ID to the respective check box
         */
        final int checkBoxId;
        /**
         * Preference key holding the state of this filter
         */
        final String prefKey;

        /**
         * Finds all filter check boxes and sets the size of their drawables.
         *
         * @param dlg Dialog hosting the checkboxes
         * @return Array consisting of all filter check boxes, ordered as they
         * appear in {@link FilterOption#options}
         */
        public static CheckBox[] findFilterCheckBoxes(Dialog dlg) {

            // Converts the dimension resource to pixels; the later cast to int cuts off the
            // fraction, so 24.75 px becomes a 24 by 24 icon.
            float iconSize = dlg.getContext().getResources()
                    .getDimension(R.dimen.obs_log_filter_drawable_size);
            logger.debug("Drawable size for filter icons:" + iconSize);

            // Slot i always belongs to options[i]. The two wellbeing options share one check box
            // id, so slots 4 and 5 hold the same CheckBox object and its icon is sized twice.
            CheckBox checkBoxes[] = new CheckBox[options.length];
            int checkBoxIndex = 0;
            for (FilterOption opt : FilterOption.options) {
                checkBoxes[checkBoxIndex] = (CheckBox) dlg
                        .findViewById(opt.checkBoxId);
                // Index 0 is the left compound drawable; every filter check box must declare one,
                // or icon is null and setBounds throws.
                Drawable icon = checkBoxes[checkBoxIndex]
                        .getCompoundDrawables()[0];
                icon.setBounds(0, 0, (int) iconSize, (int) iconSize);
                // setCompoundDrawables uses the bounds set just before instead of the drawable's
                // intrinsic size, so all icons end up at the same size.
                checkBoxes[checkBoxIndex].setCompoundDrawables(icon, null,
                        null, null);
                checkBoxIndex++;
            }
            return checkBoxes;
        }

        /**
         * Saves the current state of the filter checkboxes
         *
         * @param filterOptions array holding all checkboxes for filter settings
         */
        public static void saveFilterPrefs(CheckBox[] filterOptions) {

            // Boxes are matched to options by position, so the array must be ordered like options
            // and be no longer than it; the shared wellbeing box writes the same value under the
            // same key twice.
            SharedPreferences.Editor e = ApplicationConfigPreferences.getAppPreferences(
                    appContext).edit();
            int checkBoxIndex = 0;
            for (CheckBox box : filterOptions) {
                e.putBoolean(options[checkBoxIndex].prefKey, box.isChecked());
                checkBoxIndex++;
            }
            // apply updates the in-memory preferences at once and writes to disk in the
            // background; the loader and the dialog read the same preferences object later.
            e.apply();

        }

        /**
         * Loads the filter check box states from the
         * {@link ApplicationConfigPreferences}.
         *
         * @param filterOptionBoxes check boxes to set, ordered as in
         *                          {@link FilterOption#options}
         */
        public static void loadFilterPrefs(CheckBox[] filterOptionBoxes) {

            SharedPreferences prefs = ApplicationConfigPreferences
                    .getAppPreferences(appContext);

            int checkBoxIndex = 0;

            for (CheckBox box : filterOptionBoxes) {
                // Checked means the type is shown. A missing key counts as checked, which matches
                // addTypeFilter treating a missing key as not hidden.
                if (prefs.contains(options[checkBoxIndex].prefKey)) {
                    logger.debug("Preference found indicating hiding of {}",
                            options[checkBoxIndex].msmtType);
                    // The default true here never applies, because this branch only runs when the
                    // key exists.
                    box.setChecked(prefs.getBoolean(
                            options[checkBoxIndex].prefKey, true));
                } else {
                    logger.debug("No preference found idicating hiding of {}",
                            options[checkBoxIndex].msmtType);
                    // With no saved choice, the box defaults to checked, so the type is shown.
                    box.setChecked(true);
                }
                checkBoxIndex++;
            }

        }

        /**
         * Constructor
         *
         * @param msmtType   measurement type (or UI reference) to filter
         * @param checkboxId ID of the respective check box
         * @param prefKey    preference key holding the filter state
         */
        public FilterOption(String msmtType, int checkboxId, String prefKey) {
            // Only stores the three values; the option table is built once, in the static
            // initializer, from the application context.
            super();
            this.msmtType = msmtType;
            this.checkBoxId = checkboxId;
            this.prefKey = prefKey;
        }

    }

    /**
     * Holds the filter for review outcomes; the table has a single entry for DISCARD. A checked
     * box means discarded measurements are shown, and the starting state comes from a boolean
     * resource, not a fixed true.
     */
    static final class ValidityFilterOption {
        /**
         * Application context
         */
        private final static Context appContext = AppContext.getContext();
        /**
         * Type/Categories of measurement validity.
         */
        public final static ValidityFilterOption[] options = {new ValidityFilterOption(
                SyncContract.ReviewAction.DISCARD,
                R.id.filter_cb_validity_discard,
                appContext
                        .getString(R.string.obs_log_filter_validity_discard_key),
                appContext
                        .getResources()
                        .getBoolean(
                                R.bool.filter_cb_validity_discard_default))};

        /**
         * The review outcome this option stands for; in this code it is only used for logging.
         */
        final SyncContract.ReviewAction validity;

        /**
         * Constructor
         *
         * @param invalid      validity this option filters
         * @param checkboxId   ID of the respective check box
         * @param prefKey      preference key holding the filter state
         * @param defaultValue default state of the check box
         */
        public ValidityFilterOption(SyncContract.ReviewAction invalid, int checkboxId,
                                    String prefKey, boolean defaultValue) {
            super();
            // The constructor stores its arguments only; ObservationListLoader.addDiscardFilter
            // reads options[0].prefKey and defaultValue directly.
            validity = invalid;
            checkBoxId = checkboxId;
            this.prefKey = prefKey;
            this.defaultValue = defaultValue;
        }

        /**
         * Default the checkbox should return
         */
        final boolean defaultValue;
        /**
         * ID to the respective check box
         */
        final int checkBoxId;
        /**
         * Preference key holding the state of this filter
         */
        final String prefKey;

        /**
         * Finds all validity filter check boxes
         *
         * @param dlg Dialog hosting the checkboxes
         * @return Array consisting of all filter check boxes for validity
         * settings, ordered as they appear in
         * {@link ValidityFilterOption#options}
         */
        public static CheckBox[] findValidityCheckBoxes(Dialog dlg) {

            // Same order rule as the type filters: slot i belongs to options[i].
            CheckBox checkBoxes[] = new CheckBox[options.length];
            int checkBoxIndex = 0;
            for (ValidityFilterOption opt : options) {
                // Post-increment fills slot i first and then moves on to the next one.
                checkBoxes[checkBoxIndex++] = (CheckBox) dlg
                        .findViewById(opt.checkBoxId);
            }
            return checkBoxes;
        }

        /**
         * Saves the current state of the validity filter checkboxes
         *
         * @param filterOptions array holding all checkboxes for validity filter
         *                      settings
         */
        public static void saveValidityPref(CheckBox[] filterOptions) {
            // Boxes are matched by position with options; an array longer than options throws
            // ArrayIndexOutOfBoundsException.
            SharedPreferences.Editor appPrefs = ApplicationConfigPreferences
                    .getAppPreferences(appContext).edit();
            int checkBoxIndex = 0;
            for (CheckBox box : filterOptions) {
                appPrefs.putBoolean(options[checkBoxIndex].prefKey,
                        box.isChecked());
                checkBoxIndex++;
            }
            // Written with apply, like the type filters; the loader reads the key through
            // getBoolean with the same default.
            appPrefs.apply();
        }

        /**
         * Loads the filter check box states from the
         * {@link ApplicationConfigPreferences}.
         *
         * @param validityCheckboxes check boxes to set, ordered as in
         *                           {@link ValidityFilterOption#options}
         */
        public static void loadValidityPref(CheckBox[] validityCheckboxes) {
            final SharedPreferences prefs = ApplicationConfigPreferences
                    .getAppPreferences(appContext);

            int checkBoxIndex = 0;
            for (CheckBox box : validityCheckboxes) {
                // Both branches give the resource default when the key is missing, so the box
                // state always matches what addDiscardFilter would decide.
                if (prefs.contains(options[checkBoxIndex].prefKey)) {
                    logger.debug(
                            "Preference found indicating hiding of {}",
                            options[checkBoxIndex].validity
                                    .name());
                    // A stored value wins over the resource default.
                    box.setChecked(prefs.getBoolean(
                            options[checkBoxIndex].prefKey,
                            options[checkBoxIndex].defaultValue));
                } else {
                    logger.debug(
                            "No preference found indicating hiding of {}",
                            options[checkBoxIndex].validity
                                    .name());
                    // With no saved value, the resource default decides whether discarded
                    // measurements start out shown.
                    box.setChecked(options[checkBoxIndex].defaultValue);
                }
                checkBoxIndex++;
            }

        }
    }

    /**
     * Title handler. Updates the title w/ filter hint.
     *
     */
    private static class FilterTitleHandler extends Handler {

        /**
         * The activity whose title is switched; the handler keeps a strong reference to it.
         */
        private final Activity activity;
        /**
         * The title taken when the handler is created, restored for unfiltered lists.
         */
        private final CharSequence baseTitle;
        private final CharSequence filterTitle;

        public FilterTitleHandler(Activity logView) {
            activity = logView;
            baseTitle = activity.getTitle();
            // The filter title is the base title, a space, and the HTML-rendered hint string;
            // toString keeps only the plain text of the rendered HTML, so filterTitle has no
            // styling.
            SpannableStringBuilder ssb = new SpannableStringBuilder(baseTitle);
            Spanned htmlText = Html.fromHtml(activity
                    .getString(R.string.obs_log_title_filter));
            ssb.append(" ");
            ssb.append(htmlText);
            filterTitle = ssb.toString();
        }

        private void setTitleFiltered(boolean filtered) {
            // Runs on the thread the handler was created on, so the title is set on the thread
            // that owns the activity.
            activity.setTitle(filtered ? filterTitle : baseTitle);
        }

        @Override
        public void handleMessage(Message msg) {
            logger.debug("handling msg: " + msg);
            // The loader sends what 1 when a filter is active and 2 when none is; any value other
            // than 1 restores the base title.
            switch (msg.what) {
                case 1:
                    setTitleFiltered(true);
                    break;

                // all other messages reset the title to default
                default:
                    setTitleFiltered(false);
                    break;
            }
        }
    }

    /**
     * Filter dialog.
     * <p>
     * Helps to set preferences on how and what to display in the observation
     * log view.
     *
     * @see ObservationLogFragmentActivity.FilterOption
     */
    public static class FilterDlg extends DialogFragment {

        /**
         * Formats the description header and binds the click listeners for
         * the header and the OK button.
         *
         * @param filterDlg       dialog hosting the filter check boxes
         * @param filterCheckBxs  array containing all configurable filter check boxes
         * @param validityCheckbx array containing all configurable validity check
         *                        boxes
         */
        private void bindFilterButtons(final Dialog filterDlg,
                                       final CheckBox[] filterCheckBxs, final CheckBox[] validityCheckbx) {

            // The header text comes from the layout and is rendered as HTML here before the click
            // listener is attached.
            final TextView header = (TextView) filterDlg
                    .findViewById(R.id.filter_description);
            header.setText(Html
                    .fromHtml(header.getText().toString()));
            // The header works as a control that gets every type filter box; the validity boxes
            // are not passed to it.
            header.setOnClickListener(new ToggleAllClickListener(this,
                    filterCheckBxs));

            // The OK button listener gets both box arrays and the dialog, so it can read every box
            // state when the user confirms.
            filterDlg.findViewById(R.id.filter_ok).setOnClickListener(
                    new ApplyFilterClickListener(this, filterCheckBxs,
                            validityCheckbx, filterDlg));

        }

        /**
         * Create and populates a filter dialog.
         * <p>
         * Also hides or shows the filter options in the dialog depending on if
         * something was stored in the database.
         */
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Dialog filterDlg = new Dialog(getActivity());
            // The no-title feature must be requested before setContentView, or the window rejects
            // it.
            filterDlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
            filterDlg.setContentView(R.layout.observation_log_filter);

            // Boxes are looked up before the buttons are bound, because the listeners hold on to
            // these arrays.
            final CheckBox[] filterCheckBxs = FilterOption.findFilterCheckBoxes(filterDlg);
            final CheckBox[] validityCheckbx = ValidityFilterOption.findValidityCheckBoxes(filterDlg);
            bindFilterButtons(filterDlg, filterCheckBxs, validityCheckbx);

            logger.debug("Show/Hide respective check boxes for filter settings");

            // Types found in the measurements table and UI references of available custom profiles
            // both count as present; an option is shown if its msmtType is in either set.
            Collection<String> msmtTypes = queryMsmtTypes();
            Collection<String> availableProfileRefs = CustomProfileHelper.getAvailableUiRefsFromDB();
            logger.debug("Msmt types from database: " + msmtTypes);
            // Holds types whose box must stay visible even though the type itself is missing.
            // Showing wellbeing adds the precise type here, because both share one box and hiding
            // the precise option would hide the wellbeing box again.
            List<String> ignoreList = new ArrayList<String>();
            int checkBoxIndex = 0;
            for (FilterOption opt : FilterOption.options) {
                if (!msmtTypes.contains(opt.msmtType) && !availableProfileRefs.contains(opt.msmtType)) {
                    // Trace with only wellbeing stored: slot 4 is made visible and the precise
                    // type is added to ignoreList, so slot 5 is skipped and the shared box stays
                    // visible. With only precise stored: slot 4 hides the box and slot 5 shows it
                    // again. The wellbeing option must come before the precise one in options.
                    if (!ignoreList.contains(opt.msmtType)) {
                        logger.debug("hiding filter checkbox for type "
                                + opt.msmtType);
                        // GONE removes the box from the layout, but it keeps its checked state and
                        // is still saved with the others.
                        filterCheckBxs[checkBoxIndex].setVisibility(View.GONE);
                    } else {
                        logger.debug("Won't hide checkbox for (ignorelist): "
                                + opt.msmtType);
                    }
                } else {
                    logger.debug("showing filter checkbox for available type "
                            + opt.msmtType);
                    filterCheckBxs[checkBoxIndex].setVisibility(View.VISIBLE);
                    // Only the plain wellbeing type adds to the ignore list.
                    if (MdcDevSpecProfileVndAitWellbeing.MSMT_TYPE.equals(opt.msmtType)) {
                        logger.debug("We are showing the checkbox for wellbeing - ignoring, if wb_precise is in the list of types");
                        ignoreList.add(MdcDevSpecProfileVndAitWellbeing.MSMT_TYPE_PRECISE);
                    }

                }

                checkBoxIndex++;
            }

            // States are loaded after visibility is set, so hidden boxes also get their saved
            // state and are written back unchanged on save.
            FilterOption.loadFilterPrefs(filterCheckBxs);
            ValidityFilterOption.loadValidityPref(validityCheckbx);

            TextView noFilters = (TextView) filterDlg
                    .findViewById(R.id.filter_no_cb_hint);
            // The hint depends only on measurement types; custom profile references that made
            // boxes visible do not hide it.
            if (msmtTypes.isEmpty()) {
                logger.debug("No msmt types available - no filters to select");
                noFilters.setVisibility(View.VISIBLE);
            } else {
                noFilters.setVisibility(View.GONE);
            }

            return filterDlg;
        }

        /**
         * Reads out all types of measurements from the DB
         *
         * @return all measurement type, might be empty
         */
        private Collection<String> queryMsmtTypes() {
            List<String> msmtTypes = new ArrayList<String>();
            // The DISTINCT in the projection returns each type once, as long as the provider
            // places the projection text directly into its SELECT.
            String[] projection = new String[]{"DISTINCT (msmt_type)"};
            // Runs synchronously on the thread that builds the dialog, using the application
            // context's resolver.
            Cursor typeCursor = AppContext
                    .getContext()
                    .getContentResolver()
                    .query(ObservationContract.MeasurementEntry.CONTENT_URI,
                            projection, null, null, null);

            logger.debug("Got " + typeCursor.getCount()
                    + " distinct msmt types from database");

            // Reads the msmt_type column by name; an empty table gives an empty list, which turns
            // on the no-filters hint.
            while (typeCursor.moveToNext()) {
                msmtTypes
                        .add(typeCursor.getString(typeCursor
                                .getColumnIndex("msmt_type")));
            }
            // Closed before returning, because only the copied strings are used after this.
            typeCursor.close();
            return msmtTypes;
        }
    }

    /**
     * An immutable row model: the date is formatted once in the constructor, and the icon comes
     * from the measurement's sync status.
     */
    public static class LogEntries {
        final int msmtId;
        private final Drawable icon;

        /**
         * Each entry gets its own medium date-time formatter for the default locale, so the
         * summary follows the device's settings.
         */
        private final DateFormat formatter = SimpleDateFormat
                .getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM);
        /**
         * The epoch formatted in the same style with every digit replaced by '?', so a row with no
         * date keeps the locale's layout; for example "Jan 1, 1970 1:00:00 AM" becomes "Jan ?,
         * ???? ?:??:?? AM".
         */
        private final String unknownDate = formatter
                .format(new Date(0)).replaceAll("\\d", "?");

        final String msmtType;
        /**
         * The loader passes -1 when the stored time could not be parsed.
         */
        public LogEntries(long dateTime, int msmtId, Drawable icon,
                          String msmtType, SyncContract.ReviewAction validity, String reference) {
            Date date = new Date();

            date.setTime(dateTime);
            // Only positive times are formatted; 0 and the loader's -1 both get the question-mark
            // placeholder.
            this.dateTime = dateTime > 0 ? formatter.format(date)
                    : unknownDate;
            this.msmtId = msmtId;
            this.icon = icon;
            this.msmtType = msmtType;
            this.validity = validity;
            this.reference = reference;
        }

        /**
         * The adapter shows this text as the row summary.
         */
        private final String dateTime;

        public String getMsmtType() {
            return msmtType;
        }

        public SyncContract.ReviewAction getValidity() {
            return validity;
        }

        private final SyncContract.ReviewAction validity;

        private final String reference;

        public boolean hasReference() {
            // Both null and "" count as having no reference.
            return !TextUtils.isEmpty(reference);
        }
    }

    /**
     * A background task for one list row. It queries the observation rows (key, unit, value) of
     * one measurement, binds details on the worker thread, and binds entries on the UI thread. The
     * row's ViewHolder stores the running task as its title, so the adapter can cancel it when the
     * view is reused for another entry.
     */
    public static class LogTitle extends
            AsyncTask<LogEntries, Void, Void> {
        /**
         * Columns, which the query for the observation details is going to be
         * returning
         */
        private static final String[] PROJECTION = new String[]{
                "_id",
                "key",
                "unit",
                "value"};
        /**
         * The row view; its tag must already hold the MeasurementHelper.ViewHolder when execute is
         * called, because onPreExecute reads it.
         */
        private final View view;
        private MeasurementHelper.ViewHolder viewHolder;

        private LogEntries entry;
        private Cursor cursor;
        /**
         * The observations parsed on the worker thread and handed to bindEntries in onPostExecute.
         */
        private Map<String, MeasurementHelper.Observation> results;

        /**
         * Constructor
         *
         * @param view list entry view holding the view holder as tag
         */
        public LogTitle(View view) {
            super();
            this.view = view;

        }

        @Override
        protected Void doInBackground(LogEntries... entries) {
            // A task cancelled between execute and the start of background work skips the query
            // completely.
            if (!isCancelled()) {
                entry = entries[0];

                String msmtType = entry.msmtType;

                // The id is passed as a string argument for the "msmt_id == ?" selection.
                String msmtId = String.valueOf(entries[0].msmtId);
                logger.debug("Got type: " + msmtType);
                cursor = AppContext
                        .getContext()
                        .getContentResolver()
                        .query(ObservationContract.ObservationEntry.CONTENT_URI,
                                PROJECTION,
                                "msmt_id == ?",
                                new String[]{msmtId}, null);
                // The cancel check is repeated after the query, because the adapter may cancel
                // this task while the query runs when the row is reused.
                if (!isCancelled()) {
                    results = MeasurementHelper.listObservation(cursor);
                    // Called on the worker thread; the UI-side binding happens later in
                    // onPostExecute.
                    viewHolder.bindDetails(entry, results);
                } else {
                    logger.info("Skipping obs creation - already cancelled");
                }
                // The cursor is closed in both branches, so a task cancelled mid-way does not keep
                // the query open.
                if (cursor != null) {
                    cursor.close();
                }
            } else {

                logger.info("skipping cancelled task");
            }

            return null;
        }

        @Override
        protected void onCancelled() {
            // Runs on the UI thread after cancel(); the cursor is closed here as well, because the
            // background work may have stopped before it could close it.
            super.onCancelled();
            logger.debug("Cancelling task");
            if (cursor != null) {
                cursor.close();
            }
            // The holder's title is cleared only if it still points at this task, so a newer task
            // set by a later getView is not removed.
            if (viewHolder.getTitle() == this) {
                viewHolder.setTitle((LogTitle) null);
            }
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread inside execute(), before the background work; the task
            // registers itself on the holder right away, so the next getView for this view finds
            // it and can cancel it.
            if (!isCancelled()) {
                viewHolder = (MeasurementHelper.ViewHolder) view.getTag();
                viewHolder.setTitle(this);
            } else {
                logger.info("won't pre-exec a cancelled task");
            }
        }

        @Override
        protected void onPostExecute(Void results) {
            if (!isCancelled()) {
                // Binds the loaded observations on the UI thread; a task cancelled after its
                // background work does not touch the view.
                viewHolder.bindEntries(entry, this.results);
            } else {
                logger.info("Won't post-exec a cancelled task");
            }
            // Clears the link only when the holder still belongs to this task; if the view was
            // reused, the newer task keeps its link and a warning is logged.
            if (viewHolder.getTitle() == this) {
                viewHolder.setTitle((LogTitle) null);
            } else {
                logger.warn("This is not my view");
            }

        }
    }

    /**
     * Each distinct measurement type gets its own view type and layout, so reused views always
     * have the layout and holder of the type they show.
     */
    public static class ObservationAdapter extends ArrayAdapter<LogEntries> {
        /**
         * A type's position in this list is its view type id; index 0 is kept for the unknown
         * type. For entries of types [A, B, A] the list is [unknown, A, B], the count is 3 and A
         * maps to 1.
         */
        private final List<String> viewTypes = new ArrayList<String>();
        private final LayoutInflater inflater;

        /**
         * Constructor
         *
         * @param context context used for inflating the entries
         * @param entries log entries to show, may be null
         */
        public ObservationAdapter(Context context, List<LogEntries> entries) {
            // The platform layout is only given to the superclass; getView inflates per-type
            // layouts of its own.
            super(context, android.R.layout.simple_list_item_2);

            viewTypes.add(MdcDevSpecProfileVndAitUnknown.MSMT_TYPE);
            inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // A null list gives an empty adapter; each entry is added and its type recorded, so
            // every entry added here has a view type.
            if (entries != null) {
                for (LogEntries logDetails : entries) {
                    add(logDetails);
                    if (!viewTypes.contains(logDetails.msmtType)) {
                        viewTypes.add(logDetails.msmtType);
                    }
                }
            }

        }

        /**
         * Finds a layout named "ole_" plus the lowercased type through getIdentifier, which
         * returns 0 when there is none; for example type Foo_Bar looks for ole_foo_bar and falls
         * back to ole_default.
         */
        private int getLayoutIdFor(String msmtType) {
            logger.debug("Get OLE layout id for " + msmtType);
            Context context = inflater.getContext();
            Resources res = context.getResources();
            int layoutId = res.getIdentifier(
                    String.format(Locale.US, "ole_%s", msmtType.toLowerCase(Locale.US)), "layout",
                    context.getPackageName());
            if (layoutId > 0) {
                logger.debug("Found specific observation log layout for "
                        + msmtType);
            } else {
                layoutId = R.layout.ole_default;
            }
            return layoutId;
        }

        @Override
        public long getItemId(int position) {
            // The measurement's database id, which is why hasStableIds can return true.
            return getItem(position).msmtId;
        }

        @Override
        public int getItemViewType(int position) {
            LogEntries entry = getItem(position);
            // Finds the index of the entry's type in viewTypes; every entry added in the
            // constructor has one.
            return viewTypes.indexOf(entry.msmtType);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LogEntries entry = getItem(position);
            MeasurementHelper.ViewHolder viewHolder;
            // A new view gets the layout for its type, a holder from the type's MeasurementHelper,
            // and that holder as its tag; a reused view already matches because the view type is
            // the same.
            if (convertView == null) {
                convertView = inflater.inflate(
                        getLayoutIdFor(entry.msmtType), parent, false);
                convertView
                        .setBackgroundResource(R.drawable.obs_log_background);
                MeasurementHelper helper = MeasurementHelper
                        .forType(entry.msmtType);
                logger.debug("Helper: " + helper);
                viewHolder = helper.getViewHolder();
                viewHolder.setView(convertView);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (MeasurementHelper.ViewHolder) convertView.getTag();
            }
            viewHolder.setIconRes(4);
            // Cancel pending task and start a new one
            AsyncTask task = viewHolder.getTitle();
            if (task != null) {
                logger.debug("Cancel pending task: ");
                task.cancel(true);
            }
            try {
                // A new task for the current view, started on AsyncTask's default executor;
                // onPreExecute links it to the holder.
                task = new LogTitle(convertView);
                // a raw AsyncTask would hand doInBackground an Object[]
                ((LogTitle) task).execute(entry);
            } catch (RejectedExecutionException e) {
                // When the executor refuses the task, the row gets no details; the calling thread
                // waits one second, and the summary and icon are still set below.
                logger.error("Couldn't get a thread to handle the msmt: "
                        + entry.msmtId + ": " + e);
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }
            }
            // Summary and icon are set directly, whether or not the detail task started.
            viewHolder.setSummary(entry.dateTime);
            viewHolder.setIcon(entry.icon);

            return convertView;

        }

        @Override
        public int getViewTypeCount() {
            // Stays fixed for the adapter's lifetime, because viewTypes is only filled in the
            // constructor; each load creates a new adapter.
            return viewTypes.size();
        }

        @Override
        public boolean isEnabled(int position) {
            LogEntries entry = getItem(position);
            // Whether a row can be clicked depends on its type; rows that are not enabled never
            // reach onListItemClick.
            return MeasurementHelper.isObsLogClickEnabled(entry.msmtType);
        }

        @Override
        public boolean hasStableIds() {
            // Ids come from measurement ids, which stay the same for one entry across reloads.
            return true;
        }
    }

    /**
     * List of observation entries. Shows a details dialog for a clicked
     * entry.
     */
    public static class ObservationListFragment extends ListFragment
            implements LoaderManager.LoaderCallbacks<List<LogEntries>> {

        /**
         * Replaced by a new adapter on every finished load.
         */
        ObservationAdapter adapter;
        /**
         * Pop-up popupDialog showing the description of the message.
         */
        Dialog popupDialog;
        /**
         * Found in the activity's view tree; null when the layout has no swipe container, in which
         * case swipe refresh is not set up.
         */
        SwipeRefreshLayout swipeRefresh;

        MenuItem syncMenuItem;
        /**
         * Passed on to the loader in onCreateLoader; null when the fragment was restored rather
         * than created through newInstance.
         */
        volatile FilterTitleHandler handler;
        /**
         * The observer returned by the latest sync request; onDetach unregisters it.
         */
        private AutoUnregisterObserver syncTask = null;

        public static ObservationListFragment newInstance(
                FilterTitleHandler listHandler) {
            ObservationListFragment f = new ObservationListFragment();
            // The handler is set before the fragment is attached, so it is in place when
            // onCreateLoader runs.
            f.setHandler(listHandler);
            return f;
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            logger.debug("onActivityCreated");

            // Without this the fragment would not receive onCreateOptionsMenu or the sync item
            // from onOptionsItemSelected.
            setHasOptionsMenu(true);
            // Show empty list till we have something to go through
            setListShown(false);
            // Loader id 0 either creates the loader through onCreateLoader or reconnects to an
            // existing one; its results arrive in onLoadFinished.
            getLoaderManager().initLoader(0, null, this);

            // SwipeRefreshLayout
            swipeRefresh = (SwipeRefreshLayout) getActivity().findViewById(
                    R.id.swipe_container);
            if (swipeRefresh != null) {

                // Scheme colors for animation
                swipeRefresh.setColorSchemeResources(
                        android.R.color.holo_blue_dark,
                        android.R.color.holo_blue_light,
                        android.R.color.holo_green_light,
                        android.R.color.holo_green_light);
                // Swipe handling gets this fragment so it can start the same sync as the menu
                // item.
                swipeRefresh.setOnRefreshListener(new ManualRefreshListener(
                        this));
                logger.debug("Setting scroll view listener..");
                swipeRefresh.setNestedScrollingEnabled(true);
                // The scroll listener is only attached when the swipe layout exists.
                getListView().setOnScrollListener(
                        new ListScrollListener(this));
            } else {
                logger.debug("We don't have a swipe view - don't handle swipe refresh");
            }

            // Set long-click listener for list fragment
            getListView().setOnItemLongClickListener(
                    new ObservationListLongClickListener(this));
        }

        @Override
        public Loader<List<LogEntries>> onCreateLoader(int id, Bundle args) {
            logger.debug("onCreateLoader");
            // Built with the activity as context; the loader sends filter messages only when the
            // handler is non-null.
            ObservationListLoader loader = new ObservationListLoader(
                    getActivity());
            loader.setHandler(handler);
            return loader;
        }

        @Override
        public void onCreateOptionsMenu(android.view.Menu menu,
                                        android.view.MenuInflater inflater) {
            super.onCreateOptionsMenu(menu, inflater);
            syncMenuItem = (MenuItem) menu.findItem(R.id.menu_request_sync);
        }

        @Override
        public View onCreateView(android.view.LayoutInflater inflater,
                                 android.view.ViewGroup container, Bundle savedInstanceState) {
            // Inflated with no parent, so layout_* attributes on the root element are ignored.
            return inflater
                    .inflate(R.layout.observation_browser_list, null);
        }

        @Override
        public void onDetach() {
            super.onDetach();
            // Stops the sync state observer so it does not reach a detached fragment.
            if (syncTask != null) {
                syncTask.unregister();
            }
        }

        @Override
        public void onListItemClick(ListView l, View v, final int position, long id) {
            super.onListItemClick(l, v, position, id);

            logger.debug("Item clicked: " + position);
            logger.debug("We've got an entry - show popup w/ content");

            // Every layout for an enabled row must contain obs_log_entry and obs_log_date_time,
            // otherwise these lookups return null and the popup fails.
            final TextView entry = (TextView) v
                    .findViewById(R.id.obs_log_entry);
            TextView dateTime = (TextView) v
                    .findViewById(R.id.obs_log_date_time);
            AlertDialog.Builder popup = new AlertDialog.Builder(getActivity(),
                    R.style.Theme_popup_dialog);
            // The popup title is the date text already shown in the row.
            popup.setTitle(dateTime.getText());

            // view hierarchy
            View layout = LayoutInflater.from(getActivity()).inflate(
                    R.layout.comment_dlg, (ViewGroup) v.getParent(),
                    false);
            TextView comment = (TextView) layout
                    .findViewById(android.R.id.content);
            // The body shows the same text as the row's entry view.
            comment.setText(entry.getText());

            popup.setView(layout);
            popupDialog = popup.create();
            // ColorDrawable(0) is fully transparent, so only the inflated layout's own background
            // is visible.
            popupDialog.getWindow().setBackgroundDrawable(
                    new ColorDrawable(0));

            // Clear the reference to the dialog once it is dismissed
            popupDialog
                    .setOnDismissListener(new DialogInterface.OnDismissListener() {

                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            // Drops the reference once the dialog is closed, so the field only
                            // points at an open popup.
                            popupDialog = null;
                        }
                    });
            popupDialog.show();
        }

        @Override
        public void onLoaderReset(Loader<List<LogEntries>> loaded) {
            logger.debug("onLoaderReset");

        }

        @Override
        public boolean onOptionsItemSelected(final MenuItem item) {
            logger.info("Option Item selected FRAGMENT: " + item);

            // Every item that reaches the fragment is treated as a sync request. The activity
            // consumes filter and help itself. When present, the swipe layout's enabled flag
            // decides whether the sync is requested.
            if (swipeRefresh == null || swipeRefresh.isEnabled()) {
                logger.debug("Swipe View is enabled");
                // The listener gets this fragment and the item; requestSync returns an observer
                // that is kept so onDetach can unregister it.
                syncTask = ObservationSyncAdapter
                        .requestSync(true, new SyncStateListener(this, item));
            } else {
                logger.debug("Swipe view is disabled");
                // A disabled swipe layout means no sync is started; any refresh animation is
                // stopped.
                swipeRefresh.setRefreshing(false);
            }
            // The item counts as handled in both branches.
            return true;
        }

        @Override
        public void onLoadFinished(Loader<List<LogEntries>> loader,
                                   List<LogEntries> entries) {
            logger.debug("onLoad finished");

            // A new adapter per load rebuilds the view type list from the new entries; a null list
            // gives an empty adapter.
            adapter = new ObservationAdapter(getActivity(), entries);
            setListAdapter(adapter);
            if (isResumed()) {
                setListShown(true);
            } else {
                setListShown(true);
            }

        }

        private void setHandler(FilterTitleHandler handler) {
            this.handler = handler;

        }

        @Override
        public void setListShown(boolean shown) {
            // Uses the activity's views with the framework ids progress and empty; both must be in
            // the layout.
            View progress = getActivity().findViewById(android.R.id.progress);
            View content = getActivity().findViewById(android.R.id.empty);

            // The progress and empty views are made non-focusable and non-clickable, so they never
            // take input from the list.
            progress.setFocusable(false);
            progress.setClickable(false);

            content.setFocusable(false);
            content.setClickable(false);
            if (shown) {
                // getListAdapter must be set before shown is true; this is only called that way
                // from onLoadFinished, right after setListAdapter.
                if (getListAdapter().isEmpty()) {
                    content.setVisibility(View.VISIBLE);
                } else {
                    getListView().setVisibility(View.VISIBLE);
                    getListView().setClickable(true);
                    getListView().setEnabled(true);
                    getListView().setFocusable(true);

                }
                progress.setVisibility(View.GONE);
                logger.debug("Showing list");
                if (handler != null) {
                    try {
                        // Scrolls to the top 100 ms after showing, so the newest entry, which the
                        // loader sorts first, is visible once the adapter has laid out.
                        handler.postDelayed(new ScrollToTopRunnable(this), 100);
                    } catch (IllegalStateException e) {
                        logger.error(
                                "Couldn't scroll to top of observations list ", e);
                    }
                } else {
                    logger.warn("No UI Handler set - won't be able to scroll to top of list after loading");
                }
            } else {
                // Hiding shows only the progress view, because the list and empty views are both
                // GONE.
                getListView().setVisibility(View.GONE);

                content.setVisibility(View.GONE);
                progress.setVisibility(View.VISIBLE);
                logger.debug("hiding list");
            }
        }

        /**
         * Sets sync menu item to enabled
         *
         * @param item {@link MenuItem} for we want to request a sync
         */
        void enableSyncMenuItem(MenuItem item) {
            logger.debug("enableMenuItem: {}", item);
            // getString needs an attached fragment, so nothing changes when the item is null or
            // the fragment is detached.
            if (item != null && isAdded()) {
                item.setEnabled(true);
                item.setTitle(getString(R.string.menu_sync_more));
            } else {
                logger.debug("Fragment is not added - won't re-enable menu item: "
                        + item);
            }
        }

        /**
         * Sets sync menu item to disabled
         *
         * @param item {@link MenuItem} for we want to request a sync
         */
        void disableSyncMenuItem(MenuItem item) {
            logger.debug("disableMenuItem: {}", item);
            if (item != null && isAdded()) {
                item.setEnabled(false);
                // Shows the in-progress title while the item is disabled; enableSyncMenuItem
                // restores the normal title.
                item.setTitle(getActivity().getString(
                        R.string.menu_sync_more_progress));
            } else {
                logger.debug("Fragment is not added - won't disable menu item: "
                        + item);
            }
        }

        /**
         * Starts an activity to edit an observation.
         * <p>
         * We'll generate an intent, set action and data and add the msmt id as
         * extra, so the edit activity knows which observation to edit.
         *
         * @param profile profile the user wants to edit
         * @param msmtId  ID of the measurement in the observations database
         */
        final void startObservationEdit(
                ObservationProfile profile, int msmtId) {
            // The profile builds the launch intent; the extra with the measurement id and the EDIT
            // action are added on top of it.
            Intent editIntent = profile.getLaunchIntent(getActivity());

            // The edit screen reads this extra key to find the measurement.
            editIntent.putExtra("at.ac.valvorix.pocdroid.nfc2.msmt_id", msmtId);

            editIntent.setAction(Intent.ACTION_EDIT);
            // The profile name is encoded as a single path segment.
            Uri uri = ObservationProfileContract.ProfileTable.CONTENT_URI.buildUpon()
                    .appendPath(profile.getName()).build();
            // The data URI points at the profile's row in the profile table.
            editIntent.setData(uri);

            // add auth. credentials from current intent, if available
            LocalAuthenticator.setCredentialsInIntent(editIntent, authCredentials);
            getActivity().startActivity(editIntent);
        }
    }

    public static class ObservationListLoader extends
            AsyncTaskLoader<List<LogEntries>> {
        /**
         * The last delivered list, returned at once by onStartLoading.
         */
        List<LogEntries> entries;
        /**
         * Observer which is needed by a loader which is used to display data
         * coming from a data base - observes the measurements table for any
         * changes.
         */
        ObservationObserver observer;
        /**
         * The handler for filter-state messages; may be null.
         */
        private FilterTitleHandler handler;
        private final Context context;
        private final ContentResolver resolver;

        /**
         * Constructor
         *
         * @param c context used for querying the observations
         */
        public ObservationListLoader(Context c) {
            super(c);
            logger.debug("Creating ObservationListLoader");
            context = c;
            // The resolver is kept so loadInBackground can use it on the worker thread.
            resolver = context.getContentResolver();
        }

        /**
         * Adds a filter hiding discarded measurements, if the respective
         * preference says so.
         *
         * @return whether we added the filter (or not)
         */
        private boolean addDiscardFilter(StringBuilder query,
                                         List<String> selectionArgs) {

            // options[0] is the DISCARD option. A false preference adds "valid != ?" with argument
            // "DISCARD"; because addTypeFilter has already filled the builder, the result reads
            // "msmt_type NOT IN (...) AND valid != ?".
            boolean isFiltered = false;
            SharedPreferences appPrefs = ApplicationConfigPreferences
                    .getAppPreferences(context);

            // When no value is stored, the resource default decides, the same as the dialog's
            // check box.
            if (!appPrefs.getBoolean(ValidityFilterOption.options[0].prefKey,
                    ValidityFilterOption.options[0].defaultValue)) {
                logger.debug("We don't want discarded values");
                isFiltered = true;
                if (query.length() > 0) {
                    query.append(" AND ");
                }
                query.append("valid != ?");
                selectionArgs.add(SyncContract.ReviewAction.DISCARD.name());
            } else {
                logger.debug("We are showing discarded values");
            }
            return isFiltered;
        }


        public void setHandler(FilterTitleHandler h) {
            handler = h;
        }

        @Override
        protected void onReset() {
            // Stops any load, drops the cached list, and unregisters the observer.
            super.onReset();

            // Ensure the loader is stopped
            onStopLoading();

            // release resources still held
            if (entries != null) {
                releaseEntries(entries);
                entries = null;
            }

            // stop observing data
            if (observer != null) {
                getContext().getContentResolver().unregisterContentObserver(
                        observer);
            }
        }

        @Override
        protected void onStartLoading() {
            // If we currently have a result available, deliver it immediately.
            if (entries != null) {
                // A cached list is delivered at once, without querying again.
                deliverResult(entries);
            }

            // start observer
            if (observer == null) {
                // The observer registers itself in its constructor; only one is created per
                // loader.
                observer = new ObservationObserver(this);

            }
            // A load is forced only when there is no cached list; later reloads come from the
            // observer.
            if (entries == null) {
                // No data available yet - start a load.
                forceLoad();
            }
        }

        @Override
        protected void onStopLoading() {
            // Attempt to cancel the current load task
            // if possible.
            cancelLoad();
        }

        /**
         * Adds the filter to hide the measurement types the user deselected in
         * the filter preferences.
         *
         * @return whether we added a type filter (or not)
         */
        private boolean addTypeFilter(StringBuilder query,
                                      List<String> selectionArgs) {
            // Always writes "msmt_type NOT IN (...)". With no hidden types this is "msmt_type NOT
            // IN ()" with no arguments and false is returned; hiding one type without profiles
            // gives "msmt_type NOT IN (?)" with that type as the argument.
            boolean filterAdded = false;
            SharedPreferences prefs = ApplicationConfigPreferences
                    .getAppPreferences(context);

            query.append("msmt_type");
            query.append(" NOT IN (");
            for (FilterOption opt : FilterOption.options) {
                // A missing key counts as shown. Wellbeing and precise share one key, so
                // unchecking wellbeing hides both types.
                if (prefs.contains(opt.prefKey)
                        && !prefs.getBoolean(opt.prefKey, true)) {
                    logger.debug("Got (false) preference for " + opt.prefKey
                            + " msmt Type: " + opt.msmtType.toString());
                    filterAdded = true;

                    // An option whose msmtType is a UI reference is turned into the names of the
                    // profiles that use it; each profile name gets its own placeholder.
                    List<String> profileRefs = CustomProfileHelper.listProfilesForUiReference(opt.msmtType);

                    if (profileRefs.isEmpty()) {
                        logger.debug("We don't referenced profiles for this");
                        query.append("?,");
                        selectionArgs.add(opt.msmtType.toString());
                    } else {
                        logger.debug("We have referenced profiles this: "
                                + profileRefs);
                        // add each profile
                        for (String p : profileRefs) {
                            query.append("?,");
                            selectionArgs.add(p);
                        }

                    }
                }
            }

            // drop the trailing comma
            if (query.indexOf("?") > 0) {
                query.deleteCharAt(query.length() - 1);
            }
            query.append(")");

            logger.debug("Selection: " + query);
            logger.debug("Args: " + selectionArgs);

            return filterAdded;
        }


        @Override
        public List<LogEntries> loadInBackground() {
            // Runs on the loader's worker thread; the returned list goes through deliverResult.
            List<LogEntries> entries = new ArrayList<LogEntries>();

            final String[] projection = new String[]{
                    "_id",
                    "date_time",
                    "sync_status",
                    "msmt_type",
                    "valid"};

            StringBuilder query = new StringBuilder();
            List<String> selectionArgs = new ArrayList<String>();

            boolean filtered = addTypeFilter(query, selectionArgs);

            // addDiscardFilter comes first so it always runs; with filtered on the left, a true
            // value would skip the call and its clause would never be added.
            filtered = addDiscardFilter(query, selectionArgs) || filtered;

            // adjust title if we are filtering something
            if (filtered) {
                logger.info("We are dealing w/ a filtered list");
                if (handler != null) {
                    // Message 1 sets the filter title and 2 restores the base title; the handler
                    // runs them on the main thread.
                    handler.sendEmptyMessage(1);
                } else {
                    logger.info("We don't have a handler");
                }
            } else {
                logger.info("We are dealing w/ an unfiltered list");
                if (handler != null) {
                    handler.sendEmptyMessage(2);
                } else {
                    logger.info("We don't have a handler");
                }
            }


            // The combined type and discard selection, ordered by date_time descending so the
            // newest entries come first.
            Cursor observationsCursor = resolver.query(
                    ObservationContract.MeasurementEntry.CONTENT_URI, projection,
                    query.toString(),
                    selectionArgs.toArray(new String[selectionArgs.size()]),
                    "date_time DESC");

            logger.debug("Msmt cnt: " + observationsCursor.getCount());

            long dateTimeMillis;
            // One Time object is reused for every row.
            final Time time = new Time();
            Date date = new Date();

            // Column indexes are looked up once, before the loop.
            int dateTimeColIdx = observationsCursor.getColumnIndex("date_time");
            int sampleIdColIdx = observationsCursor.getColumnIndex("_id");
            int syncStatusColIdx = observationsCursor.getColumnIndex("sync_status");
            int msmtTypeColIdx = observationsCursor.getColumnIndex("msmt_type");
            int validityColIdx = observationsCursor.getColumnIndex("valid");

            SyncContract.SyncStatus status;
            String statusString = null;
            Drawable icon;
            LogEntries logEntry;
            String reference = null;
            SyncContract.ReviewAction valid;

            while (observationsCursor.moveToNext()) {
                // next entry
                try {
                    statusString = observationsCursor
                            .getString(syncStatusColIdx);
                    // A status string that is not a SyncStatus name ends the whole load with an
                    // IllegalArgumentException that names the value.
                    status = SyncContract.SyncStatus.valueOf(statusString);
                    icon = status.getDrawable();
                } catch (IllegalArgumentException e) {
                    logger.error("Illegal sync status: {}", statusString);
                    throw new IllegalArgumentException(
                            "Couldn't understand the sync status while showing observation log: "
                                    + statusString);
                }

                try {
                    // The stored time is parsed as RFC 3339; a parse failure sets date to null,
                    // which later becomes -1 and the placeholder date.
                    time.parse3339(observationsCursor.getString(dateTimeColIdx));
                    dateTimeMillis = time.toMillis(false);
                    date = new Date(dateTimeMillis);
                } catch (TimeFormatException e) {
                    logger.error("Couldn't understand time: "
                            + observationsCursor.getString(dateTimeColIdx));
                    date = null;
                }

                final String msmtType = observationsCursor
                        .getString(msmtTypeColIdx);
                // The review column must hold a ReviewAction name; any other value throws and ends
                // the load.
                valid = SyncContract.ReviewAction.valueOf(observationsCursor
                        .getString(validityColIdx));

                final int sampleId = observationsCursor
                        .getInt(sampleIdColIdx);

                // Reuses the query variable for an extra query per row that looks up the value
                // stored under the reference key for this measurement.
                query = new StringBuilder();
                query.append("key == ?");
                query.append(" AND msmt_id == ?");
                String[] args = new String[]{MeasurementHelper.REFERENCE,
                        Integer.toString(sampleId)};

                // check if we have a reference to another entry
                Cursor referenceValueCursor = resolver.query(
                        ObservationContract.ObservationEntry.CONTENT_URI,
                        new String[]{"value"},
                        query.toString(), args, null);
                // Only the first matching value is used as the reference.
                if (referenceValueCursor.moveToNext()) {
                    reference = referenceValueCursor.getString(0);
                    logger.debug("This is a reference to another measurement: "
                            + reference);

                } else {
                    // Reset for each row, so a reference from the previous row does not carry
                    // over.
                    reference = null;
                }
                referenceValueCursor.close();

                // Passes -1 when the date failed to parse, so LogEntries shows the placeholder.
                logEntry = new LogEntries((date != null ? date
                        .getTime() : -1), sampleId, icon, msmtType,
                        valid, reference);
                entries.add(logEntry);
            }
            observationsCursor.close();
            return entries;
        }

        @Override
        public void onCanceled(List<LogEntries> entries) {
            // A result that arrives after cancelLoad is released instead of delivered.
            super.onCanceled(entries);

            // release resources held by the results
            releaseEntries(entries);
        }

        @Override
        public void deliverResult(List<LogEntries> entries) {
            // A result that arrives after reset is released. It is still cached and, only while
            // the loader is started, delivered to the fragment.
            if (isReset()) {
                // an async query came in when the loader is stopped
                if (entries != null) {
                    releaseEntries(entries);
                }
            }

            // cache the current results
            this.entries = entries;

            // if the loader is started deliver the result
            if (isStarted()) {
                super.deliverResult(entries);
            }

            // releaseEntries is also called on the list that was just cached and delivered, so any
            // body it gets must leave entries still in use intact.
            if (entries != null) {
                releaseEntries(entries);
            }
        }

        /**
         * Release resources.
         * <p>
         * Empty implementation, nothing to release here.
         *
         * @param entries entries whose resources are released
         */
        protected void releaseEntries(List<LogEntries> entries) {
        }
    }

    /**
     * Watches the measurements URI and all URIs below it, and makes its loader reload on each
     * change.
     */
    private static final class ObservationObserver extends ContentObserver {

        /**
         * Data loader, under which the observer is registered.
         */
        private final ObservationListLoader loader;

        /**
         * Creates and registers an observer with a given loader. We're going to
         * be able to deregister the observer properly from the loader if we did
         * store a loader reference.
         *
         * @param loader loader which is the observer is supposed to work with
         *               and which the observer should be registered too
         */
        public ObservationObserver(ObservationListLoader loader) {
            // The Handler is bound to the thread that creates the observer, which is
            // onStartLoading's thread, so onChange runs there.
            super(new Handler());
            this.loader = loader;
            // Registering in the constructor ties the observer's lifetime to the loader;
            // ObservationListLoader.onReset unregisters it.
            loader.getContext()
                    .getContentResolver()
                    .registerContentObserver(
                            ObservationContract.MeasurementEntry.CONTENT_URI,
                            true, this);

        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);

            logger.debug("Detected content change!");

            // notify loader to load new data
            loader.onContentChanged();
            loader.forceLoad();

        }
    }
}
