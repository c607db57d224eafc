/*
 * Shows a one-page questionnaire built from an observation profile and saves the answers as a
 * measurement. onCreate works out the profile name from the intent data URI, or from the
 * notification passed as an extra, and starts an asynchronous profile load. ProfileLoadReceiver
 * gets the result, adds one view per element to contentView, creates an empty measurement, and
 * sets up validation and precondition visibility. xml_save validates the input and hands the
 * elements to the profile's saver. SaveMessageHandler follows that save and, on success, cancels
 * the notification and its alarm, persists the measurement and marks the notification DONE. The
 * receiver and handler are inner classes that share profile, measurement, notificationData and
 * contentView with the activity.
 */
package at.ac.valvorix.diabcare.gui;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import at.ac.valvorix.commons.droid.analytics.PiwikAnalytics;
import at.ac.valvorix.commons.droid.gui.GuiUtil;
import at.ac.valvorix.commons.droid.util.Credentials;
import at.ac.valvorix.commons.gui.NotificationHelper;
import at.ac.valvorix.commons.gui.validation.EmptyEditTextValidator;
import at.ac.valvorix.commons.bradatec.observationprofile.AbstractObservationProfile;
import at.ac.valvorix.commons.bradatec.observationprofile.NumericElement;
import at.ac.valvorix.commons.bradatec.observationprofile.ObservationProfile;
import at.ac.valvorix.commons.bradatec.observationprofile.ObservationProfileElement;
import at.ac.valvorix.commons.bradatec.observationprofile.SingleLineTextElement;
import at.ac.valvorix.commons.bradatec.observationprofile.TimeAbsElement;
import at.ac.valvorix.commons.bradatec.observationprofile.precondition.PreConditionEvaluator;
import at.ac.valvorix.commons.measurement.Measurement;
import at.ac.valvorix.commons.notification.CustomProfileDownloadService;
import at.ac.valvorix.commons.notification.NotificationData;
import at.ac.valvorix.commons.notification.store.NotificationContract.NotificationStatus;
import at.ac.valvorix.diabcare.nfc2.NFCAwareActivity;
import at.ac.valvorix.diabcare.notification.persistence.NotificationContract;
import at.ac.valvorix.diabcare.provider.ObservationProfileContract;
import at.ac.valvorix.herzmobil2.R;
import app.nomenclature.ObservationCode;
import app.nomenclature.VendorDimension;
import app.sync.model.SyncContract;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * using the {@link AbstractObservationProfile.ObservationProfileFactory} to retrieve
 * a profile for the provided uri + then showing a single page questionnaire based on
 * the elements of the observation profile.
 * <p>
 * Callable with one or two arguments:
 * <ul>
 *     <li>ACTION_EDIT + URI: single page questionnaire for given uri (identifying profile)</li>
 *     <li>ACTION_EDIT+URI+bundle w/ reason: single page questionnaire for given uri (identifying profile)
 *     + notificationId (allows for resolving the notification when done)
 *     </li> </ul>
 * </p>
 */
public class SinglePageQuestionairActivity extends NFCAwareActivity {

    static final Logger LOGGER = LoggerFactory.getLogger(SinglePageQuestionairActivity.class);

    /**
     * Null until ProfileLoadReceiver gets RC_OK, so code that can run earlier, such as the help
     * menu, checks for null first.
     */
    private ObservationProfile profile;

    /**
     * Created in onCreate. The receiver reads the loaded profile back from it by profileName.
     */
    private AbstractObservationProfile.ObservationProfileFactory profileFactory;

    /**
     * Null unless the EXTRA_ANSWERS extra was given. Otherwise it is an index into the
     * sub-elements of the profile's first element, and it triggers a preselection followed by a
     * delayed automatic save.
     */
    private Integer answerIndex;

    /**
     * Last path segment of the resolved URI. It is used both to request the profile and to name it
     * in the load error dialog.
     */
    private String profileName;

    /**
     * Container that receives one view per shown element. setDividerVisibility expects each
     * element view to be followed directly by its divider here.
     */
    private ViewGroup contentView;

    /**
     * We need to know what we've been called for, in order to update the notifcation
     * status accordingly (i.e. to processed)
     */
    private NotificationData notificationData;

    /**
     * whether to show a thankyou dialog
     */
    private boolean showThankYou;

    private NotificationHelper notificationHelper;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        // don't force keyboard
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        PiwikAnalytics.init(this);

        Intent intent = getIntent();
        LOGGER.debug("Intent: " + intent.toUri(Intent.URI_INTENT_SCHEME));
        LOGGER.debug("Notification type: " + getContentResolver().getType(NotificationContract.NotificationEntry.CONTENT_URI));
        notificationHelper = new NotificationHelper();

        // Only ACTION_EDIT is handled. Any other action is logged, and no layout is set and no
        // load is started.
        if (Intent.ACTION_EDIT.equals(intent.getAction())) {

            Uri stripped = intent.getData();
            // we want the thank you dialog to be shown
            showThankYou = intent.getBooleanExtra("at.ac.valvorix.diabcare.gui.SinglePageQuestionairActivity.EXTRA_THANKYOU", false);

            // Without this extra, notificationData stays null, and the cancel helpers below return
            // without doing anything.
            if (intent.hasExtra("at.ac.valvorix.diabcare.gui.SinglePageQuestionairActivity.EXTRA_REASON")) {
                notificationData = intent.getParcelableExtra("at.ac.valvorix.diabcare.gui.SinglePageQuestionairActivity.EXTRA_REASON");
                LOGGER.debug("Reason: " + notificationData);

                if (stripped == null) {
                    LOGGER.debug("Got no data - will use from reason");
                    // With no intent data, the profile path comes from the notification; the
                    // profile name is encoded as a single path segment.
                    stripped = ObservationProfileContract.ProfileTable.CONTENT_URI.buildUpon()
                            .appendPath(notificationData.profile)
                            .build();
                }
            } else {
                LOGGER.debug("No reason given -> called w/o notification");
            }

            // hasExtra guards this read, so the default of 0 is never used as a real answer index.
            if (intent.hasExtra("at.ac.valvorix.diabcare.gui.SinglePageQuestionairActivity.EXTRA_ANSWERS")) {
                answerIndex = intent.getIntExtra("at.ac.valvorix.diabcare.gui.SinglePageQuestionairActivity.EXTRA_ANSWERS", 0);
            }

            LOGGER.debug("We've got action view for " + stripped);

            // A notification that is already finished gets no questionnaire. Its system
            // notification and expire alarm are cleared and the activity closes before any layout
            // is set.
            if (CustomProfileDownloadService.isNotificationFinished(notificationData)) {
                LOGGER.warn("Invoking the questionnaire for an already finished notification");
                CustomProfileDownloadService.showAlreadyDoneToast();
                cancelSystemNotification();
                cancelExpireAlarm();
                finish();
            } else {
                // we've got the uri .. lets load the profile
                profileName = stripped.getLastPathSegment();
                setContentView(R.layout.singlepage_questionair);
                contentView = findViewById(R.id.content);
                if (contentView != null) {
                    // This processing dialog stays visible until the receiver hides it on RC_ERROR
                    // or RC_OK.
                    showProcessingWithText(R.string.processing_profile_title, R.string.processing_profile_text);
                    profileFactory = AbstractObservationProfile.ObservationProfileFactory.create(this);

                    // The call returns at once. Results arrive later through
                    // ProfileLoadReceiver.onReceiveResult.
                    profileFactory.retrieveProfiles(new String[]{profileName}, new ProfileLoadReceiver());
                } else {
                    LOGGER.error("No view group found to add content to!");
                    finish();
                }
            }
        } else {
            LOGGER.error("Unsupported action:" + intent.getAction());
        }
    }

    /**
     * Credentials and measurements delivered by the base class are ignored here. The questionnaire
     * is only filled by hand.
     */
    @Override
    protected void onCredentialsAvailable(Credentials credentials) {

    }

    @Override
    protected void onMeasurementsAvailable(ArrayList<Measurement> arrayList) {

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.help_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() != R.id.menu_help) {
            return super.onOptionsItemSelected(item);
        }
        LOGGER.debug("Showing help for single page questionnaire: medication");
        // The help dialog always uses the questionnaire help layout. A text and title are added
        // only when the profile has loaded and has a non-empty help text. Otherwise
        // HtmlTextHelpDlg falls back to the layout's own text.
        DialogFragment dialogFragment = new SinglePageQuestionairActivity.HtmlTextHelpDlg();
        Bundle arguments = new Bundle();
        arguments.putInt("at.ac.valvorix.commons.droid.gui.GuiUtil.HelpDlg.LayoutId", R.layout.singlepagequestionair_help);
        if (profile != null && !TextUtils.isEmpty(profile.getHelp())) {
            LOGGER.debug("We do have an profile dependent help text");
            arguments.putString("at.ac.valvorix.commons.droid.gui.GuiUtil.HelpDlg.Text", profile.getHelp());
            arguments.putString("at.ac.valvorix.commons.droid.gui.GuiUtil.HelpDlg.Title", profile.getTitle());
        }
        dialogFragment.setArguments(arguments);
        dialogFragment.show(getFragmentManager(), SinglePageQuestionairActivity.HtmlTextHelpDlg.class.getName());

        return true;
    }

    @Override
    public void xml_dismiss(View view) {

        super.xml_dismiss(view);

        // Cancelling marks the notification DEPRECATED before the activity closes, unlike saving,
        // which marks it DONE.
        CustomProfileDownloadService.updateStatus(notificationData, NotificationStatus.DEPRECATED);

        // finishing this activty
        finish();
    }

    @Override
    public void xml_save(View view) {

        LOGGER.debug("xml_save");
        super.xml_save(view);

        // If validation fails, the activity stays open for correction. If it passes, saving
        // continues asynchronously through SaveMessageHandler, so the activity is not closed here.
        if(validateRangesWithDialog()) {
            LOGGER.debug("No validation errors - finishing questionnaire");
            saveObservations();
        }
        else {
            LOGGER.info("Validation errors in questionnaire - won't quit");
        }
    }

    private void updateTimeObservation() {
        // Writes the point-of-care time from the screen as a manual RFC 3339 time observation. The
        // profile's TimeAbs elements are never shown, so this is where the time comes from.
        measurement.updCreaDelObservation(ObservationCode.MDC_ATTR_TIME_ABS.name(),
                getPocTimeText(),
                SyncContract.SourceType.MANUAL,
                VendorDimension.MDC_DIM_VND_AIT_RFC3339.name());
    }

    private void saveObservations() {
        // The time observation is written first so that it is already in the measurement when
        // saveElements runs and the measurement is later persisted.
        updateTimeObservation();
        // saveElements reports progress and outcome as messages through CallbackHandler to
        // SaveMessageHandler.handleMessage.
        profile.saveElements(measurement, new AbstractObservationProfile.CallbackHandler(new SaveMessageHandler()));
    }

    private void cancelSystemNotification() {
        // Does nothing when the questionnaire was opened without a notification.
        if (notificationData != null) {
            LOGGER.debug("cancelling system notification for " + notificationData.nUUID);
            notificationHelper.cancelNotification(notificationData.nUUID, 1);
        }
    }

    private void cancelExpireAlarm() {
        if (notificationData != null) {
            // AlarmManager.cancel only removes an alarm whose PendingIntent matches this one (same
            // service component, action, data URI and request code). Any change to these fields
            // would leave the expire alarm in place.
            Intent intent = new Intent(this, CustomProfileDownloadService.class);
            intent.setAction(Intent.ACTION_DELETE);
            intent.setData(NotificationContract.NotificationEntry.CONTENT_URI.buildUpon().appendPath(notificationData.nUUID).build());
            AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            PendingIntent pending = PendingIntent.getService(this, 0, intent, 0);

            alarmManager.cancel(pending);
            LOGGER.debug("Expire alarm cancelled for " + notificationData.nUUID);
        }
    }

    /**
     * called if the profile couldn't be downloaded / loaded - shows
     * the profile load error dialog (unless one is already present).
     */
    protected void updateResultIntent() {

        // When a dialog with this tag is already attached, the transaction removes it and no new
        // dialog is shown. Otherwise show() commits its own transaction, and ft is committed with
        // nothing in it.
        DialogFragment dialogFragment = new AbstractObservationProfile.ProfileLoadErrorDialogFragment();
        Bundle arguments = new Bundle();
        arguments.putString(AbstractObservationProfile.ProfileLoadErrorDialogFragment.PROFILE_ID_EXTRA, profileName);
        dialogFragment.setArguments(arguments);

        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager().
                findFragmentByTag(AbstractObservationProfile.ProfileLoadErrorDialogFragment.class.getName());
        if (prev != null) {
            LOGGER.debug("Previous: " + prev);
            ft.remove(prev);
        }
        else {
            dialogFragment.show(getFragmentManager(),
                    AbstractObservationProfile.ProfileLoadErrorDialogFragment.class.getName());
        }

        ft.commit();
    }

    /**
     * Collects the ids of top-level single-line text and numeric elements, the fields
     * EmptyEditTextValidator checks for empty input. Other element types and nested elements are
     * not included. For example, elements [text "a", choice "b", numeric "c"] give ["a", "c"].
     */
    private List<String> listEditFieldIds(ObservationProfile observationProfile) {

        LOGGER.debug("List edit filed ids");

        List<String> elements = new ArrayList<>();

        for (int i = 0; i< observationProfile.listElements().size(); ++i) {
            ObservationProfileElement element = (ObservationProfileElement) observationProfile.listElements().get(i);
            if (element instanceof SingleLineTextElement || element instanceof NumericElement) {
                elements.add(element.id);
            }
        }
        return elements;
    }

    /**
     * Static and public, so the fragment manager can recreate the dialog without an activity
     * instance. It can still use LOGGER because that field is static.
     */
    static public class HtmlTextHelpDlg extends GuiUtil.HelpDlg {

        /**
         * shows the help text (the profile dependent one if provided, else
         * the layout's default) and the optional title parsed via
         * {@link android.text.Html}.
         */
        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            LOGGER.debug("onView Created");
            // Text comes from the "Text" argument when it is non-empty. Otherwise the layout's
            // preset text is read back and parsed as HTML.
            TextView helpTV = (TextView) view.findViewById(R.id.singlepagequestionair_help_text);

            // we have overriden text or default ?
            if (TextUtils.isEmpty(getArguments().getString("at.ac.valvorix.commons.droid.gui.GuiUtil.HelpDlg.Text"))) {
                // parsing the default text via html helper
                String html = (String) helpTV.getText();
                helpTV.setText(Html.fromHtml(html));
            }
            else {
                helpTV.setText(Html.fromHtml(getArguments().getString("at.ac.valvorix.commons.droid.gui.GuiUtil.HelpDlg.Text")));
            }

            LOGGER.debug("after html:" + helpTV.getText());

            // The layout's title is replaced only when a non-empty title argument was passed.
            if (!TextUtils.isEmpty(getArguments().getString("at.ac.valvorix.commons.droid.gui.GuiUtil.HelpDlg.Title"))) {
                TextView titleTV = (TextView)  view.findViewById(R.id.singlepagequestionair_help_title);
                titleTV.setText(Html.fromHtml(getArguments().getString("at.ac.valvorix.commons.droid.gui.GuiUtil.HelpDlg.Title")));
            }
        }
    }

    @SuppressLint("ParcelCreator")
    class ProfileLoadReceiver extends AbstractObservationProfile.ObservationProfileFactory.ObservationProfileFactoryResultReceiver {

        final SinglePageQuestionairActivity activity = SinglePageQuestionairActivity.this;

        public ProfileLoadReceiver() {
            // The Handler binds to the looper of the thread that builds the receiver, here the
            // main thread in onCreate, so onReceiveResult runs on the UI thread and may change
            // views.
            super(new Handler());
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle bundle) {

            LOGGER.debug("Received result: " + resultCode);
            switch (resultCode) {
                // On failure, the processing dialog is hidden and the load error dialog is shown.
                // The empty layout stays behind it.
                case RC_ERROR:
                    LOGGER.warn("Couldn't download / load profile");
                    hideProcessingDialog();
                    // report back via the profile load error dialog
                    updateResultIntent();
                    break;
                // Download in progress: nothing changes, and the processing dialog stays up.
                case RC_DOWNLOAD:
                    LOGGER.debug("Currently downloading a profile ...");
                    break;
                case RC_OK:
                    LOGGER.debug("Loading of profile completed successfully");
                    profile = profileFactory.getProfile(profileName);
                    if (profile != null) {
                        // Clears any values already held by the profile's elements before they are
                        // shown again.
                        profile.clearElements();
                    }

                    LOGGER.debug("Got profile: " + profile);
                    if (profile != null) {
                        // adding text of profile
                        if (!profile.getText().trim().isEmpty()) {
                            TextView profileText = new TextView(SinglePageQuestionairActivity.this);
                            profileText.setText(profile.getText().trim());
                            contentView.addView(profileText);
                            LOGGER.debug("Added Text for profile itself: " + profileText.getText());
                        }

                        List<ObservationProfileElement> elements = profile.listElements();
                        for (ObservationProfileElement element : elements) {
                            // adding each element separately
                            if (!(element instanceof TimeAbsElement)) {
                                element.addTo(contentView, new ProfileElementClickListener(this, element, elements));
                            }
                            else {
                                LOGGER.debug("Skipping TimeAbs Element - default in view already ");
                            }
                        }

                        // adding created profile msmt for processing
                        String msmtType = profile.getName();
                        // A new empty measurement, typed by the profile name, replaces any earlier
                        // one. Element answers and the time are written into it on save.
                        measurement = Measurement.createEmpty(msmtType);
                        initPocDateTime();
                        // The validator only covers the field ids collected by listEditFieldIds,
                        // so a blank text or numeric field blocks xml_save.
                        addValidator(new EmptyEditTextValidator(contentView, getString(R.string.validation_empty_edit_text_views),
                                listEditFieldIds(profile)));

                        // initPocDateTime must run before the date/time fields are set to now.
                        setPocDateTimeToNow();

                        // use notification info
                        Measurement referenced = loadReferencedMeasurement(getIntent());
                        LOGGER.debug("We retrieved the referenced measurement: " + referenced);

                        hideProcessingDialog();

                        // Preselection runs after the processing dialog is hidden and before
                        // preconditions are evaluated against the measurement.
                        selectStoredAnswer();
                        checkPreconditions(elements);
                    } else {
                        // If the factory reports success but holds no profile under this name, a
                        // toast is shown and the activity closes.
                        LOGGER.error("No profile found to add to content!");
                        GuiUtil.ToastBuilder tb = GuiUtil.ToastBuilder.create(SinglePageQuestionairActivity.this,
                                R.layout.nfc_interaction_toast);
                        tb.setTextById(R.id.nfcInteractionToastText, R.string.profile_not_available);
                        tb.show();
                        finish();
                    }
                    break;
            }
        }

        /**
         * For each element, the view tagged with the element id is shown or hidden depending on
         * whether its preconditions hold for the current measurement. A hidden element also has
         * its divider hidden, its observation set with a null value, and its own state cleared.
         * Elements with no tagged view, such as skipped TimeAbs elements, are evaluated but change
         * nothing.
         */
        final void checkPreconditions(List<ObservationProfileElement> elements) {

            LOGGER.debug("Evaluating pre conditions for elements");

            PreConditionEvaluator evaluator = PreConditionEvaluator.create(SinglePageQuestionairActivity.this);

            for (ObservationProfileElement element : elements) {

                // check current state of view
                // set visibility based on result
                View view = contentView.findViewWithTag(element.id);
                LOGGER.debug("View for element: " + element.id + ": " + view);
                boolean currentVisible = evaluator.evaluate(element, measurement, true);
                LOGGER.debug(element.id + " is meeting preconditions: " + currentVisible);
                if (view != null) {
                    if (!currentVisible) {
                        view.setVisibility(View.GONE);
                        setDividerVisibility(contentView.indexOfChild(view), View.GONE);
                        LOGGER.debug("Removing, since visibility condition is not met (anymore): " + element.id);
                        measurement.updCreaDelObservation(element.id, null, null, null);
                        element.clear();
                    } else {
                        view.setVisibility(View.VISIBLE);
                        setDividerVisibility(contentView.indexOfChild(view), View.VISIBLE);
                    }
                }
            }
        }

        /**
         * The divider must be the child directly after the element view. For example, a view at
         * index 2 changes child 3 only when childCount is above 3 and child 3 is tagged
         * "HORIZONTAL_DIVIDER". Any other neighbour is left untouched.
         */
        private void setDividerVisibility(int index, int visibility) {
            // index holding the currently set divider
            if (contentView.getChildCount() > index + 1) {
                View divider = contentView.getChildAt(index + 1);
                if ("HORIZONTAL_DIVIDER".equals(divider.getTag())) {
                    divider.setVisibility(visibility);
                } else {
                    LOGGER.warn("Ignoring non horizontal divider: " + divider);
                }
            }
        }

        private void selectStoredAnswer() {

            // Without a stored answer, the user fills the form and saves by hand.
            if (answerIndex != null) {
                LOGGER.debug("We've got an answer to set!");
                // the answer is selected within the first element of the profile
                ((ObservationProfileElement) profile.listElements().get(0)).selectElement(
                        ((ObservationProfileElement) ((ObservationProfileElement) profile.listElements().get(0))
                                .listElements().get(answerIndex)).id);
                LOGGER.debug("Need to save it .. we need to wait a bit for the spinner to react properly");
                Handler handler = new Handler();
                // Both runnables are posted to the main looper with the same 500 ms delay. The
                // save runnable goes first, then the inactivity exit, giving the selection time to
                // take effect before the save.
                handler.postDelayed(new SaveQuestionnaireRunnable(this), 500);
                handler.postDelayed(new InactivityExitRunnable(this), 500);
            }
        }
    }

    /**
     * Interprets save messages by their what code: 1 is progress (arg1/arg2), 2 is success, 3 is a
     * failed element (arg1), and 4 is validation errors (a List in obj). Codes 1–3 return true,
     * while 4, unknown codes and null return false.
     */
    final class SaveMessageHandler implements AbstractObservationProfile.HandlerCallback {

        final SinglePageQuestionairActivity activity = SinglePageQuestionairActivity.this;

        private void notifyUiUpdate() {
            runOnUiThread(new QuestionnaireDoneDialogRunnable(this));
        }

        @Override
        public boolean handleMessage(Message msg) {

            if (msg == null) {
                return false;
            }

            switch (msg.what) {
                case 1:
                    LOGGER.debug("Saving to msmst - " + msg.arg1 + "/" + msg.arg2);
                    // Progress reshows the processing dialog with the persistence texts while
                    // elements are being saved.
                    showProcessingWithText(R.string.processing_persistence_title,
                            R.string.processing_persistence_text);

                    break;
                case 2:
                    LOGGER.debug("Saving to msmt successfully complete");
                    // updating notification status etc.
                    cancelSystemNotification();
                    cancelExpireAlarm();

                    hideProcessingDialog();

                    // only if explicitely requested - use case triggered questionnaire
                    if (showThankYou) {
                        // The thank-you dialog runs on the UI thread. The activity is then left
                        // open for it rather than finished here.
                        notifyUiUpdate();
                    }
                    else {
                        finish();
                    }

                    LOGGER.debug("mCurrentMsmt: " + measurement);
                    persistMeasurement(measurement, false);
                    // Cleared after persisting, so later code does not reuse a measurement that
                    // has already been saved.
                    measurement = null;

                    CustomProfileDownloadService.updateStatus(notificationData, NotificationStatus.DONE);
                    break;
                case 3:
                    LOGGER.error("We couldn't save an element to the msmt: " + msg.arg1);
                    // The notification is marked ERROR. This branch does not hide the processing
                    // dialog or close the activity.
                    CustomProfileDownloadService.updateStatus(notificationData, NotificationStatus.ERROR);
                    break;
                case 4:

                    LOGGER.debug("validation failed");
                    // The error list is an untyped List taken straight from the message object and
                    // passed to the validation dialog.
                    List errors = (List) msg.obj;
                    showValidationDialog(errors);

                    return false;
                default:
                    return false;
            }
            return true;
        }
    }
}
