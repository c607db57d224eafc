/*
 * Drives the service selector that the login screen opens when no service is selected. The
 * selector fetches the service list from a local Backend at the URL kept in the app settings,
 * picks a service and returns to the login with that service's URI as data. The cases are: the
 * app's own service picked automatically, an unreachable back end, a requested service missing
 * from the list so the user chooses, and a service named by an NFC tag at startup. Backend and
 * settings live outside one test, so each test starts its own back end and the @After step stops
 * it and clears the setting.
 */
package at.ac.valvorix.commons.bradatec.deviceconfig.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Parcelable;
import android.view.View;
import android.widget.Spinner;

import at.ac.valvorix.commons.account.BradatecAuthenticatorActivity;
import at.ac.valvorix.commons.droid.application.config.ApplicationConfigPreferences;
import at.ac.valvorix.commons.droid.gui.DialogDispatcher;
import at.ac.valvorix.diabcare.StartApp;
import at.ac.valvorix.diabcare.gui.MainActivity;
import at.ac.valvorix.diabcare.bradatec.deviceconfig.persistence.DeviceConfigContract;
import at.ac.valvorix.herzmobil2.R;

import app.device.profile.BradatecService;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import standin.backend.Backend;

/**
 * Without a selected service the login screen first opens the service selector, which loads the
 * service list from the back end, picks the app's own service (or the one a service tag names) and
 * goes on to the login with it.
 */
@RunWith(RobolectricTestRunner.class)
public class ServicePickJobTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private Backend backend;

    @After
    public void stopBackend() {
        backend.stop();
        // the app's settings object and dialog queue outlive one test's application: leave them as the app had them
        DialogDispatcher.getInstance().release();
        // Removing the URL key lets the next test start from the app's default service list
        // location.
        ApplicationConfigPreferences.getAppPreferences(app).edit().remove(app.getString(R.string.mbrace_uri_key)).commit();
    }

    /** The app's service list setting (its settings object outlives one test's application). */
    private void pointSettingAt(String url) {
        // commit() writes synchronously, so a selector built right after this already reads the
        // new URL.
        ApplicationConfigPreferences.getAppPreferences(app).edit()
                .putString(app.getString(R.string.mbrace_uri_key), url).commit();
    }

    /** The selector the login screen opens for the intent it was started with. */
    private Activity selectorFromLogin(Intent login) {
        // setup() runs the login screen through create, start and resume. With no selected service
        // it starts the selector, which the shadow records instead of launching.
        Activity activity = Robolectric.buildActivity(BradatecAuthenticatorActivity.class, login).setup().get();
        Intent selector = shadowOf(activity).getNextStartedActivity();
        assertEquals(ServiceSelectorActivity.class.getName(), selector.getComponent().getClassName());
        // The selector is built from the recorded intent, so any data the login received, such as
        // a tag's service URI, reaches it.
        return Robolectric.buildActivity(ServiceSelectorActivity.class, selector).setup().get();
    }

    @Test
    public void appsOwnServiceIsPickedAndSelectedBeforeTheLogin() throws Exception {
        StartApp.prepareHost();
        backend = StartApp.startBackend();
        pointSettingAt(backend.url());
        // Registered under the name "telemonitoring", which the selector is expected to pick on
        // its own with no user choice.
        backend.addService("7", "telemonitoring", "Telemonitoring Graz");
        Activity selector = selectorFromLogin(new Intent(app, BradatecAuthenticatorActivity.class));

        Spinner spinner = selector.findViewById(R.id.service_selector_spinner);
        // An adapter on the spinner means the service list has arrived from the back end.
        StartApp.await(() -> spinner.getAdapter() != null);
        // the selector stays at least a second before it goes on
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        Intent login = shadowOf(selector).getNextStartedActivity();
        assertEquals(BradatecAuthenticatorActivity.class.getName(), login.getComponent().getClassName());
        // The chosen service travels as SERVICE_URI with the service name appended, for example
        // .../telemonitoring.
        Uri chosen = DeviceConfigContract.ServiceSelectionTable.SERVICE_URI.buildUpon().appendPath("telemonitoring").build();
        assertEquals(chosen, login.getData());
        assertTrue(selector.isFinishing());
        assertEquals("telemonitoring", BradatecService.loadSelected().getName());
        // Selecting the service also leaves exactly one resource row with uid DEFAULT_CONFIG.
        try (Cursor resource = app.getContentResolver().query(DeviceConfigContract.ResourceTable.RESOURCE_URI,
                null, "uid = ?", new String[] {"DEFAULT_CONFIG"}, null)) {
            assertEquals(1, resource.getCount());
        }
    }

    @Test
    public void unreachableBackEndShowsTheErrorAndAServiceMissingFromTheListLetsTheUserChoose() throws Exception {
        StartApp.prepareHost();
        // no back end listens on the port of the setting
        pointSettingAt("http://127.0.0.1:9/");
        Activity offline = selectorFromLogin(new Intent(app, BradatecAuthenticatorActivity.class));
        // Offline, the selector shows its network error and keeps the OK button invisible, so
        // nothing can be chosen.
        StartApp.await(() -> offline.findViewById(R.id.service_selector_network_error).getVisibility() == View.VISIBLE);
        assertEquals(View.INVISIBLE, offline.findViewById(R.id.service_selector_bt_ok).getVisibility());

        backend = StartApp.startBackend();
        pointSettingAt(backend.url());
        backend.addService("7", "telemonitoring", "Telemonitoring Graz");
        backend.addService("8", "telemonitoring-vienna", "Telemonitoring Wien");
        // A tag URI naming "gone", which is not among the two listed services, so the selector
        // cannot pick by tag and shows the spinner instead.
        Uri tagService = DeviceConfigContract.ServiceSelectionTable.SERVICE_URI.buildUpon().appendPath("gone").build();
        Activity selector = selectorFromLogin(new Intent(app, BradatecAuthenticatorActivity.class).setData(tagService));
        Spinner spinner = selector.findViewById(R.id.service_selector_spinner);
        StartApp.await(() -> spinner.getVisibility() == View.VISIBLE);

        // Both services are listed, and index 1 is expected to be the second one added, the Vienna
        // service.
        assertEquals(2, spinner.getAdapter().getCount());
        assertEquals(app.getString(R.string.service_selector_intro),
                ((android.widget.TextView) selector.findViewById(R.id.service_selector_intro)).getText().toString());
        spinner.setSelection(1);
        selector.findViewById(R.id.service_selector_bt_ok).performClick();
        // The selector waits at least a second before it goes on, so the looper is advanced by
        // that much.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("telemonitoring-vienna", BradatecService.loadSelected().getName());
        assertTrue(selector.isFinishing());
    }

    @Test
    public void serviceTagReadAtTheStartPicksTheServiceItNames() throws Exception {
        StartApp.prepareHost();
        backend = StartApp.startBackend();
        pointSettingAt(backend.url());
        backend.addService("7", "telemonitoring", "Telemonitoring Graz");
        backend.addService("8", "telemonitoring-vienna", "Telemonitoring Wien");
        // Turns the missing-account hint back on and empties the dialog queue, so the main screen
        // shows its create-account dialog.
        ApplicationConfigPreferences.setMissingAccountNoHint(false);
        DialogDispatcher.getInstance().release();
        // A MIME record whose payload is the service name in ASCII. The intent's type must match
        // the record's MIME type for the main screen to read it as a service tag.
        NdefMessage tag = new NdefMessage(NdefRecord.createMime("application/vnd.ait.srv",
                "telemonitoring-vienna".getBytes(StandardCharsets.US_ASCII)));
        Activity main = Robolectric.buildActivity(MainActivity.class, new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED)
                .setType("application/vnd.ait.srv")
                .putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new Parcelable[] {tag})).setup().get();
        ShadowLooper.idleMainLooper();
        // Confirming the create-account dialog starts the login, and its intent is handed on so
        // the selector sees the tag's service.
        DialogFragment create = (DialogFragment) main.getFragmentManager().findFragmentByTag("CREATE_ACCOUNT_DLG");
        ((AlertDialog) create.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        Activity selector = selectorFromLogin(shadowOf(main).getNextStartedActivity());
        Spinner spinner = selector.findViewById(R.id.service_selector_spinner);
        StartApp.await(() -> spinner.getAdapter() != null);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // The tag's service wins over the app's own "telemonitoring" service.
        assertEquals("telemonitoring-vienna", BradatecService.loadSelected().getName());
        assertEquals(BradatecAuthenticatorActivity.class.getName(),
                shadowOf(selector).getNextStartedActivity().getComponent().getClassName());
    }
}
