/*
 * Runs a multi-page questionnaire for one observation profile that is opened through an
 * ACTION_EDIT intent. onCreate resolves the profile URI and any pending notification, closes at
 * once for a finished notification, and otherwise builds the layout and asks the profile factory
 * to load the profile. ProfileResultReceiver takes the result, drops TIME_ABS elements, creates an
 * empty measurement and starts a QuestionairRunner thread. Helper classes reach back into this
 * activity's package-private widgets, questionIndex and measurement. SaveResultHandler reacts to
 * save messages by persisting the measurement, clearing the status-bar entry and expire alarm, and
 * updating the notification status.
 */
package at.ac.valvorix.diabcare.gui;

import android.animation.AnimatorInflater;
import android.animation.LayoutTransition;
import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.PendingIntent;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import at.ac.valvorix.commons.droid.analytics.PiwikAnalytics;
import at.ac.valvorix.commons.droid.gui.GuiUtil;
import at.ac.valvorix.commons.droid.util.Credentials;
import at.ac.valvorix.commons.gui.NotificationHelper;
import at.ac.valvorix.commons.bradatec.observationprofile.AbstractObservationProfile;
import at.ac.valvorix.commons.bradatec.observationprofile.AbstractObservationProfile.ProfileLoadErrorDialogFragment;
import at.ac.valvorix.commons.bradatec.observationprofile.ObservationProfile;
import at.ac.valvorix.commons.bradatec.observationprofile.ObservationProfileElement;
import at.ac.valvorix.commons.bradatec.observationprofile.TimeAbsElement;
import at.ac.valvorix.commons.measurement.Measurement;
import at.ac.valvorix.commons.notification.CustomProfileDownloadService;
import at.ac.valvorix.commons.notification.NotificationData;
import at.ac.valvorix.commons.notification.store.NotificationContract.NotificationStatus;
import at.ac.valvorix.diabcare.nfc2.NFCAwareActivity;
import at.ac.valvorix.diabcare.notification.persistence.NotificationContract;
import at.ac.valvorix.diabcare.notification.persistence.NotificationContract.NotificationEntry;
import at.ac.valvorix.diabcare.provider.ObservationProfileContract;
import at.ac.valvorix.herzmobil2.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Expects either {@value Intent#ACTION_EDIT} with a
 * {@link ObservationProfileContract.ObservationProfileBaseColumns#CONTENT_URI} data which points to a certain
 * profile. It will usually be accompanied by a
 * {@link SinglePageQuestionairActivity#EXTRA_REASON} extra which is used to identify the
 * respective notification generated for it.
 * 
 */
public class MultiQTopicQuestionairActivity extends NFCAwareActivity {
    static final Logger                                       logger         =
            LoggerFactory.getLogger(MultiQTopicQuestionairActivity.class);

    @Override
    public void onBackPressed() {
        // Once at least one question has been passed, leaving needs confirmation through
        // RevertConfirmListener; on the first question Back behaves as usual.
        if (questionIndex > 0) {
            logger.debug("We've already started to answer the questions - show warning");
            new AlertDialog.Builder(this)
                           .setCancelable(true)
                           .setIcon(R.drawable.error_74x74)
                           .setTitle(R.string.multi_q_topic_questionair_dismiss_warning_title)
                           .setMessage(R.string.multi_q_topic_questionair_dismiss_warning)
                           .setPositiveButton(android.R.string.yes, new RevertConfirmListener(this))
                           .show();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Read from the EXTRA_THANKYOU extra (default false). After a successful save it chooses
     * between running DoneDialogRunnable and finishing right away.
     */
    private boolean                                           showThankYou;

    ProgressBar                                               progressBar;
    TextView                                                  progressText;
    private TextView                                          topicText;
    /**
     * Zero-based position of the current question. It is reset to 0 on every profile load, drives
     * the progress bar and the Back warning, and is stored under "curIdx" in instance state.
     */
    int                                                       questionIndex;
    private ImageButton                                       revertButton;

    Button                                                    rightButton;

    Button                                                    leftButton;

    ViewGroup                                                 contentGroup;
    ObservationProfile                                        observationProfile;
    AbstractObservationProfile.ObservationProfileFactory      profileFactory;
    String                                                    profileId;

    /**
     * Starts at 1, and ElementClickListener sets it to 1 again before each "next" action.
     */
    int                                                       clickAction    = 1;

    // this is used to remove the notification from the system status bar
    private NotificationHelper notificationHelper;
    /**
     * Notification this run answers. It stays null when the intent has no reason and no pending
     * notification is found for the profile; both cancel helpers then do nothing.
     */
    private NotificationData   notificationData;

    /**
     * Receives the profile factory's result codes. It is also the context object handed to
     * QuestionairRunner, whose helpers reach the outer activity through the activity field.
     */
    @SuppressLint("ParcelCreator")
    class ProfileResultReceiver extends AbstractObservationProfile.ObservationProfileFactory.ObservationProfileFactoryResultReceiver {

        /** Outer activity, used by the question helper classes. */
        final MultiQTopicQuestionairActivity activity = MultiQTopicQuestionairActivity.this;

        public ProfileResultReceiver() {
            // A Handler built with no arguments is bound to the looper of the thread that creates
            // this receiver, so results are delivered on that thread.
            super(new Handler());
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {

            logger.debug("Received result: " + resultCode);
            switch (resultCode) {

            case RC_OK:
                logger.debug("Loading of profile completed successfully");
                // Fetches the profile by the id taken from the data URI; the result may be null,
                // which leads to the toast-and-finish branch below.
                MultiQTopicQuestionairActivity.this.observationProfile =
                        profileFactory.getProfile(profileId);
                if (observationProfile != null) {
                    // clearElements runs before listElements on every successful load, including
                    // reloads started by logic_resetQuestionnaire.
                    observationProfile.clearElements();
                }
                questionIndex = 0; // reset index

                logger.debug("Got profile: " + observationProfile);
                if (observationProfile != null) {
                    // get the list of elements from the profile
                    List<ObservationProfileElement> elements =
                            observationProfile.listElements();

                    // The list is filtered in place, so the same list object, now without
                    // TimeAbsElement entries, is the one given to the runner; the return value is
                    // not used.
                    removeTimeAbsElements(elements);

                    // A topic text of only whitespace hides the topic view; getText must not be
                    // null, or trim throws.
                    if (TextUtils.isEmpty(observationProfile.getText()
                                                            .trim())) {
                        topicText.setVisibility(View.GONE);
                    } else {
                        topicText.setText(observationProfile.getText());
                    }

                    // create an empty measurement named after the profile
                    initMeasurement();

                    // The processing dialog is hidden before the runner starts on its own thread,
                    // which keeps the element walk off the receiving thread.
                    hideProcessingDialog();
                    new Thread(new QuestionairRunner(this,
                                                     elements)).start();
                } else {
                    // Without a profile the user sees a toast, and the activity closes.
                    logger.error("No profile found to add to content!");
                    GuiUtil.ToastBuilder builder = GuiUtil.ToastBuilder.create(MultiQTopicQuestionairActivity.this.getApplicationContext(),
                                                                               R.layout.nfc_interaction_toast);
                    builder.setTextById(R.id.nfcInteractionToastText,
                                        R.string.profile_not_available);
                    builder.show();
                    MultiQTopicQuestionairActivity.this.finish();
                }
                break;

            // Progress report only; the processing dialog stays visible.
            case RC_DOWNLOAD:
                logger.debug("Currently downloading a profile ...");
                break;

            // On failure the processing dialog closes and updateResultIntent shows the load-error
            // dialog, while the activity stays open.
            case RC_ERROR:
                logger.warn("Couldn't download / load profile");
                hideProcessingDialog();
                updateResultIntent();

                break;
            default:
                break;
            }
        }

        /**
         * Deletes through the Iterator so removal during traversal does not throw
         * ConcurrentModificationException; for example, [A, TimeAbs, B] becomes [A, B]. The list
         * must support remove.
         */
        private List<ObservationProfileElement> removeTimeAbsElements(List<ObservationProfileElement> pElements) {
            logger.debug("Removing all TIME_ABS elements - initial size: "
                    + pElements.size());

            /* get a list w/o time_abs elements */
            Iterator<ObservationProfileElement> iterator =
                    pElements.iterator();
            while (iterator.hasNext()) {
                if (iterator.next() instanceof TimeAbsElement) {
                    iterator.remove();
                }
            }
            logger.debug("Result size: " + pElements.size());
            return pElements;
        }

        /**
         * Requires a non-null observationProfile. It creates the measurement typed with the
         * profile name, then initialises the point-of-care date and time and sets them to now.
         */
        private void initMeasurement() {
            logger.debug("init Msmt: " + observationProfile.getName());
            String type = observationProfile.getName();
            measurement = Measurement.createEmpty(type);
            initPocDateTime();
            setPocDateTimeToNow();

            MultiQTopicQuestionairActivity.this.questionIndex = 0;
        }

    }

    /**
     * Credentials play no part in this questionnaire.
     */
    @Override
    protected void onCredentialsAvailable(Credentials pCredentials) {}

    /**
     * Starts the questionnaire over: the profile is loaded again into a fresh receiver, as the
     * revert button does.
     */
    void logic_resetQuestionnaire() {
        // Reuses profileFactory, so it must only be called after onCreate has created the factory.
        profileFactory.retrieveProfiles(new String[] {profileId}, new ProfileResultReceiver());
    }

    /**
     * Whether the stored answer of a question whose precondition no longer holds is validated
     * (and kept when valid) instead of being dropped.
     */
    boolean isValidationEnabled() {
        // Always true here, so the validate-and-keep path is the one taken.
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        logger.debug("onCreate: " + savedInstanceState);
        super.onCreate(savedInstanceState);

        PiwikAnalytics.init(this);

        // keep the soft keyboard hidden
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        guiUtil = GuiUtil.create();

        Intent startIntent = getIntent();
        logger.debug("Intent: " + startIntent.toUri(Intent.URI_INTENT_SCHEME));

        logger.debug("SavedInstanceState: " + savedInstanceState);

        logger.debug("Notification type: "
                + getContentResolver().getType(NotificationContract.NotificationEntry.CONTENT_URI));
        notificationHelper = new NotificationHelper();

        // Only ACTION_EDIT is handled; any other action only logs an error and leaves the activity
        // without content.
        if (Intent.ACTION_EDIT.equals(startIntent.getAction())) {
            Uri dataUri = startIntent.getData();

            showThankYou = startIntent.getBooleanExtra("at.ac.valvorix.diabcare.gui.SinglePageQuestionairActivity.EXTRA_THANKYOU", false);
            if (startIntent.hasExtra("at.ac.valvorix.diabcare.gui.SinglePageQuestionairActivity.EXTRA_REASON")) {
                notificationData =
                        startIntent.getParcelableExtra("at.ac.valvorix.diabcare.gui.SinglePageQuestionairActivity.EXTRA_REASON");
                logger.info("Reason: " + notificationData);

                // With a reason but no data URI, the profile URI is built by appending the
                // reason's profile id to ProfileTable.CONTENT_URI.
                if (null == dataUri) {
                    logger.debug("Got no data - will use from reason");
                    dataUri =
                            ObservationProfileContract.ProfileTable.CONTENT_URI.buildUpon()
                                                                                                .appendPath(notificationData.profile)
                                                                                                .build();
                }
            } else {
                // Without a reason the intent must carry a data URI, whose last path segment is
                // taken as the profile id.
                logger.debug("No reason given -> called w/o notification");

                String profileId = dataUri.getLastPathSegment();
                if (!TextUtils.isEmpty(profileId)) {
                    logger.debug("Trying to find pending notification for given profile "
                            + profileId);
                    // Fetches at most one pending notification row for this profile, the one with
                    // the oldest ts. A run started without a reason can then still update and
                    // cancel that notification.
                    Cursor cur =
                            getContentResolver().query(NotificationEntry.CONTENT_URI,
                                                       MainActivity.NotificationQuery.profileProjection,
                                                       MainActivity.NotificationQuery.pendingSelection
                                                               + " AND profile == ?",
                                                       new String[] {profileId},
                                                       "ts ASC LIMIT 1");
                    if (cur.moveToNext()) {
                        logger.debug("Got a pending notification for this profile id: "
                                + profileId);
                        notificationData =
                                new NotificationData(cur.getString(cur.getColumnIndex("nuuid")),
                                                     profileId);
                        logger.debug("Retrieved reason from pending notification: "
                                + notificationData);
                    }
                    // The cursor is closed whether or not a row was found.
                    cur.close();
                }
            }

            logger.debug("We've got action view for " + dataUri);

            // For an already finished notification, the already-done toast is shown, the status-bar
            // entry and expire alarm are cleared, and the activity closes without asking anything.
            if (CustomProfileDownloadService.isNotificationFinished(notificationData)) {
                logger.warn("Invoking the questionair for an already finished notification");
                CustomProfileDownloadService.showAlreadyDoneToast();
                cancelSystemNotification();
                cancelExpireAlarm();
                finish();
            } else {
                // Sets the activity's profileId field; the local variable of the same name in the
                // no-reason branch shadows it only inside that branch.
                profileId = dataUri.getLastPathSegment();
                setContentView(R.layout.multi_q_topic_questionair);

                contentGroup = (ViewGroup) findViewById(R.id.content);
                contentGroup.setLayoutAnimationListener(new AnimationLogListener(this));
                // Child views fade in when added to contentGroup and fade out when removed.
                LayoutTransition transitioner = new LayoutTransition();

                transitioner.setAnimator(LayoutTransition.APPEARING,
                                         AnimatorInflater.loadAnimator(this,
                                                                       android.R.animator.fade_in));
                transitioner.setAnimator(LayoutTransition.DISAPPEARING,
                                         AnimatorInflater.loadAnimator(this,
                                                                       android.R.animator.fade_out));
                transitioner.addTransitionListener(new TransitionLogListener(this));
                contentGroup.setLayoutTransition(transitioner);

                leftButton = (Button) findViewById(R.id.left);
                rightButton = (Button) findViewById(R.id.right);

                progressBar = (ProgressBar) findViewById(R.id.progressBar);
                progressText = (TextView) findViewById(R.id.progressTxt);
                topicText = (TextView) findViewById(R.id.topic);

                revertButton = (ImageButton) findViewById(R.id.revert);
                revertButton.setOnClickListener(new RevertClickListener(this));

                // A missing content view stops the load, and the activity finishes.
                if (contentGroup != null) {
                    showProcessingWithText(R.string.processing_profile_title,
                                           R.string.processing_profile_text);
                    profileFactory =
                            AbstractObservationProfile.ObservationProfileFactory.create(this);
                    // Results of the load arrive in ProfileResultReceiver.onReceiveResult while
                    // the processing dialog is shown.
                    profileFactory.retrieveProfiles(new String[] {profileId},
                                                    new ProfileResultReceiver());
                } else {
                    logger.error("No view group found to add content to!");
                    finish();
                }
            }
        } else {
            logger.error("Unsupported action:" + startIntent.getAction());
        }
    }

    /**
     * Measurements delivered to this screen are ignored.
     */
    @Override
    protected void onMeasurementsAvailable(ArrayList<Measurement> pNewMsmsts) {
    // no-op
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.help_menu,
                menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The help layout id travels under the HelpDlg key; HtmlTextHelpDlg then renders the
        // layout's text as HTML.
        if (item.getItemId() == R.id.menu_help) {
            logger.debug("Showing help for single page questionair: medication");
            DialogFragment help = new HtmlTextHelpDlg();
            Bundle args = new Bundle();
            args.putInt("at.ac.valvorix.commons.droid.gui.GuiUtil.HelpDlg.LayoutId",
                    R.layout.multipagetopicquestionnaire_help);
            help.setArguments(args);
            help.show(getFragmentManager(),
                    HtmlTextHelpDlg.class.getName());
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        logger.info("onRestoreInstanceState");
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        logger.info("onSaveInstanceState");
        super.onSaveInstanceState(outState);

        // The current measurement and question index are written under the keys "msmt" and
        // "curIdx".
        outState.putParcelable("msmt", measurement);
        outState.putInt("curIdx", questionIndex);
    }

    /**
     * Shows the profile-load error dialog for the current profileId. If a dialog with the same tag
     * is already attached, that one is removed and no new one is shown, so no duplicate dialog
     * appears.
     */
    protected void updateResultIntent() {
        DialogFragment diag = new ProfileLoadErrorDialogFragment();
        Bundle args = new Bundle();
        args.putString(ProfileLoadErrorDialogFragment.PROFILE_ID_EXTRA,
                profileId);
        diag.setArguments(args);

        FragmentTransaction transaction =
                MultiQTopicQuestionairActivity.this.getFragmentManager()
                                                   .beginTransaction();
        Fragment prev =
                getFragmentManager().findFragmentByTag(ProfileLoadErrorDialogFragment.class.getName());
        if (prev != null) {
            logger.debug("Previous: " + prev);
            transaction.remove(prev);
        } else {
            diag.show(getFragmentManager(),
                    ProfileLoadErrorDialogFragment.class.getName());
        }

        // Commits the removal; when diag.show was used instead, the transaction is empty.
        transaction.commit();
    }

    /**
     * Rebuilds a service PendingIntent with request code 0, ACTION_DELETE and a data URI ending in
     * the notification's nUUID, so AlarmManager can cancel the alarm that matches it. Matching
     * compares action, data and component, not extras.
     */
    private void cancelExpireAlarm() {
        if (null != notificationData) {
            Intent service =
                    new Intent(this,
                               CustomProfileDownloadService.class);
            service.setAction(Intent.ACTION_DELETE);
            service.setData(NotificationEntry.CONTENT_URI.buildUpon()
                                                         .appendPath(notificationData.nUUID)
                                                         .build());
            PendingIntent refreshAlarmIntent =
                    PendingIntent.getService(MultiQTopicQuestionairActivity.this,
                                             0,
                                             service,
                                             0);
            ((AlarmManager) getSystemService(ALARM_SERVICE)).cancel(refreshAlarmIntent);

            logger.debug("Expire alarm cancelled for "
                    + notificationData.nUUID);
        }
    }

    private void cancelSystemNotification() {
        if (null != notificationData) {
            logger.debug("cancelling system notification for "
                    + notificationData.nUUID);
            // Passes the notification's nUUID and 1 to NotificationHelper to remove the status-bar
            // entry.
            notificationHelper.cancelNotification(notificationData.nUUID,
                    1);

        }
    }

    /**
     * Help dialog that re-parses its text view's content as HTML once the view exists; the cast
     * needs getText to return a String.
     */
    public static class HtmlTextHelpDlg extends GuiUtil.HelpDlg {

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view,
                    savedInstanceState);
            logger.debug("onView Created");
            TextView txt =
                    (TextView) view.findViewById(R.id.singlepagequestionair_help_text);
            txt.setText(Html.fromHtml((String) txt.getText()));
            logger.debug("after html:" + txt.getText());

        }
    }

    /**
     * Handles save messages by their what value: 1 shows the persistence progress dialog, 2
     * finishes a successful save, 3 marks the notification ERROR, and 4 shows validation messages.
     * It returns true for 1, 2 and 3, and false for 4, unknown values and null.
     */
    final class SaveResultHandler implements AbstractObservationProfile.HandlerCallback {

        final MultiQTopicQuestionairActivity activity = MultiQTopicQuestionairActivity.this;

        /**
         * DoneDialogRunnable touches views, so it is posted to the UI thread.
         */
        private void runOnUi() {
            runOnUiThread(new DoneDialogRunnable(this));            
        }

        @Override
        public boolean handleMessage(Message message) {
            if (null != message) {
                switch (message.what) {
                case 1:
                    logger.debug("Saving to msmst - " + message.arg1 + "/" + message.arg2);
                    showProcessingWithText(R.string.processing_persistence_title, R.string.processing_persistence_text);

                    return true;
                case 2:
                    logger.debug("Saving to msmt successfully complete");

                    // The status-bar entry and expire alarm are cleared before the activity closes
                    // or shows the done dialog.
                    cancelSystemNotification();
                    cancelExpireAlarm();

                    hideProcessingDialog();
                    if (showThankYou) {
                        runOnUi();
                    } else {
                        // finish only schedules closing, so the persisting steps below still run
                        // in both branches.
                        MultiQTopicQuestionairActivity.this.finish();
                    }

                    
                    logger.debug("mCurrentMsmt: " + measurement);
                    
                    // Persists with false as the second argument (NoteActivity passes true), then
                    // drops the activity's reference to the measurement.
                    persistMeasurement(measurement, false);
                    measurement = null;
                    
                    // Marks the notification DONE; notificationData is null for runs started
                    // without any notification.
                    CustomProfileDownloadService.updateStatus(notificationData, NotificationStatus.DONE);
                    return true;
                case 4:
                    logger.debug("validation failed");

                    // message.obj must be a List; it is shown in the validation dialog, and the
                    // message is then reported as not handled.
                    List output = (List) message.obj;
                    showValidationDialog(output);                    
                    break;
                case 3:
                    logger.error("We couldn't save an element to the msmt: " + message.arg1);
                    CustomProfileDownloadService.updateStatus(notificationData, NotificationStatus.ERROR);
                    return true;
                default:
                    break;
    
                }
            }
            return false;
        }

    }

}
