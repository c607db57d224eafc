/*
 * Drives the questionnaire activities end to end. Each test stores an observation profile through
 * the content resolver and launches the activity with an ACTION_EDIT intent whose data names that
 * profile. It then runs the main looper repeatedly until the form appears, answers through the
 * views, and reads the results back from the observation and notification providers. The helpers
 * containsText and findEditText search the view tree depth first, and observation reads the first
 * stored value for a key. Every lookup takes the first row for a key, so each test expects only
 * its own rows to be present.
 */
package at.ac.valvorix.diabcare.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;

import at.ac.valvorix.commons.notification.NotificationData;
import at.ac.valvorix.diabcare.StartApp;
import at.ac.valvorix.diabcare.notification.persistence.NotificationContract.NotificationEntry;
import at.ac.valvorix.diabcare.persistence.ObservationContract.ObservationEntry;
import at.ac.valvorix.diabcare.provider.ObservationProfileContract.ProfileTable;
import at.ac.valvorix.herzmobil2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * A questionnaire opened from its notification is answered and saved as a measurement, a
 * thank-you is shown, and the notification's row is marked DONE.
 */
@RunWith(RobolectricTestRunner.class)
public class QuestionnaireJobTest {

    /**
     * Profile with one SinglePageQuestionnaire whose only element is a free-text field keyed
     * MDC_VND_AIT_NOTE; the test later looks for that key among the observations, with the typed
     * answer as its value.
     */
    static final String PROFILE = "{\"observation_profile\":[{\"id\":\"Q_DAY\",\"representation\":"
            + "\"SinglePageQuestionnaire\",\"language\":\"en\",\"title\":\"Your day\",\"elements\":["
            + "{\"id\":\"MDC_VND_AIT_NOTE\",\"text\":\"How was your day?\",\"representation\":\"text\"}]}]}";

    @Test
    public void answeredQuestionnaireIsSavedAndItsNotificationDone() throws Exception {
        StartApp.prepareHost();
        Context app = RuntimeEnvironment.getApplication();
        ContentValues profile = new ContentValues();
        profile.put("name", "Q_DAY");
        profile.put("locale", "en");
        profile.put("content", PROFILE);
        // The profile row is stored under the name Q_DAY and locale en, and the launch URI below
        // appends that same name to the profile table URI.
        app.getContentResolver().insert(ProfileTable.CONTENT_URI, profile);
        ContentValues notification = new ContentValues();
        notification.put("nuuid", "n-7");
        notification.put("profile", "Q_DAY");
        notification.put("ts", System.currentTimeMillis());
        // The notification row is keyed by its nuuid n-7 and points at the Q_DAY profile, and the
        // row URI below appends the same nuuid, so later updates and reads hit this row.
        app.getContentResolver().insert(NotificationEntry.CONTENT_URI, notification);
        Uri row = NotificationEntry.CONTENT_URI.buildUpon().appendPath("n-7").build();
        ContentValues posted = new ContentValues();
        posted.put("status", "PENDING");
        // Setting status to PENDING before the run gives the final check a known starting value,
        // so reading DONE at the end shows the questionnaire run changed it.
        app.getContentResolver().update(row, posted, null, null);

        // the intent the questionnaire notification carries
        Intent intent = new Intent(app, SinglePageQuestionairActivity.class).setAction(Intent.ACTION_EDIT)
                .setData(ProfileTable.CONTENT_URI.buildUpon().appendEncodedPath("Q_DAY").build())
                .putExtra("at.ac.valvorix.diabcare.gui.SinglePageQuestionairActivity.EXTRA_REASON",
                        new NotificationData("n-7", "Q_DAY"))
                .putExtra("at.ac.valvorix.diabcare.gui.SinglePageQuestionairActivity.EXTRA_THANKYOU", true);
        // The extras are keyed by the activity's fully qualified name written as strings;
        // EXTRA_REASON carries the same nuuid and profile as the stored notification row, which
        // the test expects to end as DONE, and EXTRA_THANKYOU is set to true to ask for the
        // thank-you dialog.
        SinglePageQuestionairActivity activity =
                Robolectric.buildActivity(SinglePageQuestionairActivity.class, intent).setup().get();
        ViewGroup content = activity.findViewById(R.id.content);
        EditText answer = null;
        // The form is not present right after setup, so each round runs queued main-thread work
        // and sleeps 25 ms, for at most 100 rounds; if no EditText shows up, answer stays null.
        for (int i = 0; i < 100 && (answer = findEditText(content)) == null; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(25);
        }
        answer.setText("Fine, a walk in the park");
        // Triggers saving by calling the activity's handler directly, with null in place of a
        // clicked view.
        activity.xml_save(null);
        AlertDialog thanks = null;
        // The thank-you is taken as the latest dialog once it is an AlertDialog that already has a
        // positive button, so a dialog without one does not end the wait; polling is bounded to
        // 100 rounds as above.
        for (int i = 0; i < 100 && thanks == null; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(25);
            if (ShadowDialog.getLatestDialog() instanceof AlertDialog && ((AlertDialog) ShadowDialog.getLatestDialog())
                    .getButton(DialogInterface.BUTTON_POSITIVE) != null) {
                thanks = (AlertDialog) ShadowDialog.getLatestDialog();
            }
        }
        assertTrue(thanks.isShowing());
        // The click's work is posted, so the looper runs once before the test expects the activity
        // to be finishing.
        thanks.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());

        // Reads the notification row by its nuuid URI; the save must have moved its status from
        // PENDING to DONE.
        try (Cursor c = app.getContentResolver().query(row, new String[] {"status"}, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("DONE", c.getString(0));
        }
        // The typed text is stored as the value of the observation whose key is the element id
        // from the profile.
        try (Cursor c = app.getContentResolver().query(ObservationEntry.CONTENT_URI, new String[] {"value"},
                "key = ?", new String[] {"MDC_VND_AIT_NOTE"}, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("Fine, a walk in the park", c.getString(0));
        }
    }

    @Test
    public void multiTopicQuestionnaireAsksOneQuestionAtATimeAndSaves() throws Exception {
        StartApp.prepareHost();
        Context app = RuntimeEnvironment.getApplication();
        ContentValues profile = new ContentValues();
        profile.put("name", "Q_MEDS");
        profile.put("locale", "en");
        // Two yes/no elements in a MultiPageTopicQuestionnaire, which the test expects to appear
        // one page at a time in this order.
        profile.put("content", "{\"observation_profile\":[{\"id\":\"Q_MEDS\",\"representation\":"
                + "\"MultiPageTopicQuestionnaire\",\"language\":\"en\",\"text\":\"Medication\",\"elements\":["
                + "{\"id\":\"MDC_VND_AIT_Q_MORNING\",\"text\":\"Morning pill taken?\",\"representation\":\"yesno\"},"
                + "{\"id\":\"MDC_VND_AIT_Q_EVENING\",\"text\":\"Evening pill taken?\",\"representation\":\"yesno\"}]}]}");
        app.getContentResolver().insert(ProfileTable.CONTENT_URI, profile);

        // as the main screen starts a profile's questionnaire
        Intent intent = new Intent(app, MultiQTopicQuestionairActivity.class).setAction(Intent.ACTION_EDIT)
                .setData(ProfileTable.CONTENT_URI.buildUpon().appendEncodedPath("Q_MEDS").build());
        MultiQTopicQuestionairActivity activity =
                Robolectric.buildActivity(MultiQTopicQuestionairActivity.class, intent).setup().get();
        ViewGroup content = activity.findViewById(R.id.content);
        // For each question in profile order, the test waits until its text is shown and then taps
        // the yes option, found by its tag in the current page; each tap is expected to move on,
        // and after the last question the answers are expected to be saved with no explicit save
        // call.
        for (String question : new String[] {"Morning pill taken?", "Evening pill taken?"}) {
            // one question at a time
            for (int i = 0; i < 100 && !containsText(content, question); i++) {
                ShadowLooper.idleMainLooper();
                Thread.sleep(25);
            }
            assertTrue(question, containsText(content, question));
            content.findViewWithTag("MDC_VND_AIT_YESNO_YES").performClick();
        }
        // Saving finishes after the last tap rather than at once, so the provider is polled for
        // the evening answer for up to 100 rounds.
        String evening = null;
        for (int i = 0; i < 100 && evening == null; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(25);
            try (Cursor c = app.getContentResolver().query(ObservationEntry.CONTENT_URI, new String[] {"value"},
                    "key = ?", new String[] {"MDC_VND_AIT_Q_EVENING"}, null)) {
                evening = c.moveToFirst() ? c.getString(0) : null;
            }
        }
        // A yes/no answer is stored as the chosen option's id, not as display text, and finishing
        // the questionnaire also finishes the activity.
        assertEquals("MDC_VND_AIT_YESNO_YES", evening);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void dropDownAskedAgainSavesTheItemItShowsAndAHiddenOneNothing() throws Exception {
        StartApp.prepareHost();
        Context app = RuntimeEnvironment.getApplication();
        ContentValues profile = new ContentValues();
        profile.put("name", "Q_WALK");
        profile.put("locale", "en");
        // The distance dropdown is shown only when the walk answer equals the yes id, and the
        // reason dropdown only when it equals the no id, through each element's precondition on
        // ${MDC_VND_AIT_Q_WALK}.
        profile.put("content", "{\"observation_profile\":[{\"id\":\"Q_WALK\",\"representation\":"
                + "\"SinglePageQuestionnaire\",\"language\":\"en\",\"title\":\"Walk\",\"elements\":["
                + "{\"id\":\"MDC_VND_AIT_Q_WALK\",\"text\":\"Did you walk today?\",\"representation\":\"yesno\"},"
                + "{\"id\":\"MDC_VND_AIT_Q_DISTANCE\",\"text\":\"How far?\",\"representation\":\"dropdown\","
                + "\"precondition\":\"${MDC_VND_AIT_Q_WALK} = 'MDC_VND_AIT_YESNO_YES'\",\"values\":["
                + "{\"id\":\"MDC_VND_AIT_Q_SHORT\",\"text\":\"Short\"},{\"id\":\"MDC_VND_AIT_Q_LONG\",\"text\":\"Long\"}]},"
                + "{\"id\":\"MDC_VND_AIT_Q_WHY_NOT\",\"text\":\"Why not?\",\"representation\":\"dropdown\","
                + "\"precondition\":\"${MDC_VND_AIT_Q_WALK} = 'MDC_VND_AIT_YESNO_NO'\",\"values\":["
                + "{\"id\":\"MDC_VND_AIT_Q_WEATHER\",\"text\":\"Weather\"},{\"id\":\"MDC_VND_AIT_Q_TIRED\",\"text\":\"Tired\"}]}]}]}");
        app.getContentResolver().insert(ProfileTable.CONTENT_URI, profile);

        Intent intent = new Intent(app, SinglePageQuestionairActivity.class).setAction(Intent.ACTION_EDIT)
                .setData(ProfileTable.CONTENT_URI.buildUpon().appendEncodedPath("Q_WALK").build());
        SinglePageQuestionairActivity activity =
                Robolectric.buildActivity(SinglePageQuestionairActivity.class, intent).setup().get();
        ViewGroup content = activity.findViewById(R.id.content);
        for (int i = 0; i < 100 && !containsText(content, "Did you walk today?"); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(25);
        }
        // a long walk; then no walk, and a walk after all: the distance is asked again, still on "Long"
        content.findViewWithTag("MDC_VND_AIT_YESNO_YES").performClick();
        ((Spinner) content.findViewWithTag("MDC_VND_AIT_Q_DISTANCE").findViewWithTag("spinner")).setSelection(1);
        ShadowLooper.idleMainLooper();
        // Answering no hides distance and shows the reason question; answering yes again brings
        // distance back, and its spinner is expected to still be on Long.
        content.findViewWithTag("MDC_VND_AIT_YESNO_NO").performClick();
        ShadowLooper.idleMainLooper();
        content.findViewWithTag("MDC_VND_AIT_YESNO_YES").performClick();
        activity.xml_save(null);

        // Polls until the distance answer is stored, up to 100 rounds, because the save completes
        // asynchronously.
        String distance = null;
        for (int i = 0; i < 100 && distance == null; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(25);
            distance = observation(app, "MDC_VND_AIT_Q_DISTANCE");
        }
        assertEquals("MDC_VND_AIT_Q_LONG", distance);
        // the question for no walk is hidden again
        assertNull(observation(app, "MDC_VND_AIT_Q_WHY_NOT"));
    }

    /**
     * Returns the value of the first observation row with the given key, or null when there is
     * none, so callers can poll with it until a value is saved.
     */
    private static String observation(Context app, String key) {
        try (Cursor c = app.getContentResolver().query(ObservationEntry.CONTENT_URI, new String[] {"value"},
                "key = ?", new String[] {key}, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    /**
     * Depth-first search, root included, that is true as soon as any TextView has text containing
     * the string; EditText and Button count too, being TextView subclasses.
     */
    private static boolean containsText(View view, String text) {
        if (view instanceof android.widget.TextView && ((android.widget.TextView) view).getText().toString().contains(text)) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (containsText(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Depth-first search, children in index order, returning the first EditText met or null; the
     * Q_DAY profile has a single text element, so the first one is its answer field.
     */
    private static EditText findEditText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = findEditText(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
