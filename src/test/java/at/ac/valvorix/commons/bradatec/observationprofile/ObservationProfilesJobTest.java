/*
 * Checks the observation profile factory's fetch-then-store path. A selected service row points at
 * a local Backend that serves profile Q_MOOD. The first retrieval downloads and parses it into two
 * elements and makes a single back-end request. After the back end stops and the in-memory cache
 * is cleared, a new factory still serves the profile from the database with RC_OK. Results arrive
 * as codes on a receiver bound to the main looper, so retrieve pumps that looper until RC_FINISH
 * comes.
 */
package at.ac.valvorix.commons.bradatec.observationprofile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import at.ac.valvorix.commons.bradatec.observationprofile.AbstractObservationProfile.ObservationProfileFactory;
import at.ac.valvorix.commons.bradatec.observationprofile.AbstractObservationProfile.ObservationProfileFactory.ObservationProfileFactoryResultReceiver;
import at.ac.valvorix.diabcare.bradatec.deviceconfig.persistence.DeviceConfigContract;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import standin.backend.Backend;

/**
 * A profile unknown on the device is fetched from the back end of the selected service,
 * parsed into its elements (a custom slider among them), stored, and then served without the
 * network.
 */
@RunWith(RobolectricTestRunner.class)
public class ObservationProfilesJobTest {

    /**
     * One single-page questionnaire with two elements: a slider given by a class name, and a text
     * note whose precondition refers to the slider's value, "${...} < 3".
     */
    static final String PROFILE = "{\"observation_profile\":[{\"id\":\"Q_MOOD\",\"representation\":"
            + "\"SinglePageQuestionnaire\",\"language\":\"en\",\"title\":\"Mood\",\"elements\":["
            + "{\"id\":\"MDC_VND_AIT_WELLBEING_PRECISE\",\"text\":\"How do you feel?\",\"occurrence\":\"mandatory\","
            + "\"representation\":\"at.ac.valvorix.diabcare.gui.observationprofile.WellbeingPreciseSlider\"},"
            + "{\"id\":\"MDC_VND_AIT_NOTE\",\"text\":\"Why?\",\"representation\":\"text\","
            + "\"precondition\":\"${MDC_VND_AIT_WELLBEING_PRECISE} < 3\"}]}]}";

    @Test
    public void profileIsDownloadedOnceAndThenLoadedFromTheDatabase() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Backend backend = new Backend();
        backend.addProfile("Q_MOOD", PROFILE);
        ContentValues service = new ContentValues();
        service.put("name", "care");
        service.put("uid", "care-1");
        service.put("name_verbose", "Care");
        service.put("uri", backend.url());
        service.put("active", 1);
        service.put("selected", 1);
        // The service row is both active and selected, and its uri is the back end's URL, so the
        // factory fetches from this Backend.
        context.getContentResolver().insert(DeviceConfigContract.ServiceSelectionTable.SERVICE_URI, service);

        ObservationProfileFactory factory = ObservationProfileFactory.create(context);
        List<Integer> codes = retrieve(factory, "Q_MOOD");
        assertFalse(codes.toString(), codes.contains(ObservationProfileFactoryResultReceiver.RC_ERROR));
        ObservationProfile profile = factory.getProfile("Q_MOOD");
        assertNotNull(profile);
        assertEquals(2, profile.listElements().size());
        assertEquals("${MDC_VND_AIT_WELLBEING_PRECISE} < 3", profile.listElements().get(1).getPreCondition());
        // Exactly one request reached the back end, so the parsed profile came from a single
        // download.
        assertEquals(1, backend.log().size());

        // no network and no cache: the stored copy serves
        backend.stop();
        // With the in-memory copy gone and the back end stopped, only the stored copy can answer.
        ObservationProfileFactory.clearCache();
        ObservationProfileFactory again = ObservationProfileFactory.create(context);
        // RC_OK must be the first code, so the database copy is served with no error reported
        // before it.
        assertEquals(ObservationProfileFactoryResultReceiver.RC_OK, (int) retrieve(again, "Q_MOOD").get(0));
        assertEquals("Mood", again.getProfile("Q_MOOD").getTitle());
    }

    /**
     * Records every result code in arrival order. It idles the main looper up to 200 times, 25 ms
     * apart (about 5 s), because the receiver's handler delivers only when that looper runs. It
     * then asserts that RC_FINISH came, printing all the codes if it did not.
     */
    private static List<Integer> retrieve(ObservationProfileFactory factory, String id) throws InterruptedException {
        final List<Integer> codes = new ArrayList<>();
        factory.retrieveProfiles(new String[] {id},
                new ObservationProfileFactoryResultReceiver(new Handler(Looper.getMainLooper())) {
                    @Override
                    protected void onReceiveResult(int resultCode, Bundle resultData) {
                        codes.add(resultCode);
                    }
                });
        for (int i = 0; i < 200 && !codes.contains(ObservationProfileFactoryResultReceiver.RC_FINISH); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(25);
        }
        assertTrue(codes.toString(), codes.contains(ObservationProfileFactoryResultReceiver.RC_FINISH));
        return codes;
    }
}
