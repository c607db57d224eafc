/*
 * Checks the active DeviceConfig that is read from the config provider. With no stored config it
 * is a bundled default. Otherwise it is the latest downloaded config, which turns the previous one
 * DEPRECATED and which markApplied makes persistently APPLIED. getInstance caches its result, so
 * the cache is dropped around every test. storeConfig copies the two-step arrival, an announcement
 * insert followed by the content update. A separate test stores a service list and checks that
 * only the last chosen service stays selected.
 */
package app.device.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import app.workflow.WorkflowParser;
import at.ac.valvorix.diabcare.bradatec.deviceconfig.persistence.DeviceConfigContract.ConfigTable;
import at.ac.valvorix.diabcare.bradatec.deviceconfig.persistence.DeviceConfigContract.ServiceSelectionTable;
import at.ac.valvorix.herzmobil2.R;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The active device config, from the bundled default or from a config the back end sent, and the selected service. */
@RunWith(RobolectricTestRunner.class)
public class DeviceConfigTest {

    /**
     * Profile tags used both in the stored config JSON and in the enabled-tag checks.
     */
    private static final String GLUCOSE = "MDC_DEV_SPEC_PROFILE_GLUCOSE";
    private static final String BP = "MDC_DEV_SPEC_PROFILE_BP";

    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    /**
     * Runs before and after each test, so no test sees an instance cached by another.
     */
    @Before
    @After
    public void dropCachedConfig() {
        DeviceConfig.invalidateCache();
    }

    @Test
    public void withoutAConfigTheBundledDefaultEnablesItsProfiles() {
        DeviceConfig config = DeviceConfig.getInstance();

        assertEquals("DEFAULT", config.getRemoteId());
        // The default counts as not virgin. A freshly downloaded config is virgin until
        // markApplied.
        assertFalse(config.isVirgin());
        assertTrue(config.isEnabledForTag(GLUCOSE));
        assertFalse(config.isEnabledForTag("MDC_DEV_SPEC_PROFILE_UNKNOWN"));
        // A tag of the form "ui_reference=" plus the string resource is enabled in the default.
        assertTrue(config.isEnabledForTag("ui_reference=" + RuntimeEnvironment.getApplication().getString(R.string.ui_ref_main_pendig_notif)));
        // Unknown tags are dropped and the order of the enabled ones is kept.
        assertEquals(Arrays.asList(GLUCOSE, BP), DeviceConfig.filterEnabledTags(GLUCOSE, "MDC_DEV_SPEC_PROFILE_UNKNOWN", BP));
        assertEquals(WorkflowParser.WorkflowType.MSMT_WF_UNDEFINED, config.getMsmtWorkflow());
        assertFalse(config.hasBookmarkUrl());
    }

    @Test
    public void downloadedConfigDeprecatesTheOldOneAndIsMarkedApplied() {
        // Config 5 is stored as CONFIRMED and becomes the active config.
        storeConfig("5", "{\"enabled_profile\":[{\"id\":\"" + GLUCOSE + "\"}]}", "CONFIRMED");
        assertEquals("5", DeviceConfig.getInstance().getRemoteId());

        // Config 7 enables BP, plus sleep_diary tied to the ui_reference btn_sleep. It also sets a
        // measurement workflow and a bookmark URL, none of which the default has.
        storeConfig("7", "{\"enabled_profile\":[{\"id\":\"" + BP + "\"},{\"id\":\"sleep_diary\",\"ui_reference\":\"btn_sleep\"}],"
                + "\"msmt_workflow\":{\"id\":\"MSMT_WF_FREQU_HIGH\"},\"bookmarks\":{\"url\":\"http://127.0.0.1:8080/bookmarks/\"}}", "DOWNLOADED");
        // Storing the newer config changes the older one's status.
        assertEquals("DEPRECATED", status("5"));

        DeviceConfig config = DeviceConfig.getInstance();
        assertEquals("7", config.getRemoteId());
        assertTrue(config.isVirgin());
        assertTrue(config.isEnabledForTag(BP));
        // GLUCOSE was enabled only in config 5, so the active config replaces the old profile list
        // and does not add to it.
        assertFalse(config.isEnabledForTag(GLUCOSE));
        // Matching accepts text before the ui_reference and spaces around "=". The next line shows
        // that a different ui_reference fails even when the profile id is in the tag.
        assertTrue(config.isEnabledForTag("tag ui_reference = btn_sleep"));
        assertFalse(config.isEnabledForTag("sleep_diary ui_reference=btn_other"));
        assertEquals(WorkflowParser.WorkflowType.MSMT_WF_FREQU_HIGH, config.getMsmtWorkflow());
        assertEquals("http://127.0.0.1:8080/bookmarks/", config.getBookmarkUrl());

        // Writes APPLIED to the row. Dropping the cache and reloading shows that the change was
        // stored, not only held in memory.
        config.markApplied();
        assertFalse(config.isVirgin());
        assertEquals("APPLIED", status("7"));
        DeviceConfig.invalidateCache();
        assertEquals("7", DeviceConfig.getInstance().getRemoteId());
        assertFalse(DeviceConfig.getInstance().isVirgin());
    }

    @Test
    public void ofTheServicesTheBackEndListsOnlyTheLastChosenIsSelected() throws Exception {
        // Of the three services, the last one lacks the active flag. The description of care_b
        // supplies its verbose name.
        BradatecService.storeServices(new JSONObject("{\"service\":["
                + "{\"service_url\":\"http://127.0.0.1:8080/a/\",\"active\":true,\"uid\":\"u-a\",\"name\":\"care_a\"},"
                + "{\"service_url\":\"http://127.0.0.1:8080/b/\",\"active\":true,\"uid\":\"u-b\",\"name\":\"care_b\","
                + "\"description\":{\"verbose_name\":\"Care B\",\"description\":\"Heart care\",\"language\":\"de\"}},"
                + "{\"service_url\":\"http://127.0.0.1:8080/c/\",\"uid\":\"u-c\",\"name\":\"incomplete\"}]}"));
        ContentValues select = new ContentValues();
        select.put("selected", true);
        // Each selection reports two changed rows. After both, only care_b has selected = 1, so
        // choosing a service clears the earlier choice.
        assertEquals(2, resolver.update(Uri.withAppendedPath(ServiceSelectionTable.SERVICE_URI, "care_a"), select, null, null));
        assertEquals(2, resolver.update(Uri.withAppendedPath(ServiceSelectionTable.SERVICE_URI, "care_b"), select, null, null));

        BradatecService selected = BradatecService.loadSelected();
        assertEquals("u-b", selected.getUid());
        assertEquals("Care B", selected.getVerboseName());
        assertEquals("http://127.0.0.1:8080/b/", selected.getServiceUri().toString());
        try (Cursor c = resolver.query(ServiceSelectionTable.SERVICE_URI, null, "selected = 1", null, null)) {
            assertEquals(1, c.getCount());
        }
    }

    /** As the user status announces a config and the download stores its content. */
    private void storeConfig(String remoteId, String content, String status) {
        // The remote id is appended as the day digit of created, so it must be a single digit for
        // a valid timestamp. A higher id then means a later time.
        ContentValues announced = new ContentValues();
        announced.put("remote_id", remoteId);
        announced.put("content", "");
        announced.put("created", "2026-12-0" + remoteId + "T10:00:00Z");
        announced.put("status", status);
        resolver.insert(ConfigTable.CONFIG_URI, announced);
        // The row reads NEW even though another status was passed, so the provider sets NEW on
        // insert.
        assertEquals("NEW", status(remoteId));

        ContentValues downloaded = new ContentValues();
        downloaded.put("content", content);
        downloaded.put("status", status);
        // The row is addressed by its remote id as the last path segment.
        resolver.update(Uri.withAppendedPath(ConfigTable.CONFIG_URI, remoteId), downloaded, null, null);
    }

    /**
     * Returns the status of the row with this remote id. The assert makes a missing row fail the
     * test.
     */
    private String status(String remoteId) {
        try (Cursor c = resolver.query(ConfigTable.CONFIG_URI, new String[] {"status"}, "remote_id = ?", new String[] {remoteId}, null)) {
            assertTrue(c.moveToFirst());
            return c.getString(0);
        }
    }
}
