/*
 * Exercises the observation profile provider, which keeps one content per profile name and locale,
 * along with the two views that read the same data: ObservationProfileFactory.isAvailable checks a
 * profile by name, and CustomProfileHelper maps ui references to profile names. Profiles are
 * inserted as the download stores them, then read back through name and locale paths, counted, and
 * deleted.
 */
package at.ac.valvorix.diabcare.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import at.ac.valvorix.commons.bradatec.observationprofile.AbstractObservationProfile.ObservationProfileFactory;
import at.ac.valvorix.commons.measurement.measurementhelpers.CustomProfileHelper;
import at.ac.valvorix.diabcare.provider.ObservationProfileContract.ProfileTable;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Downloaded observation profiles per name and language, and their ui references. */
@RunWith(RobolectricTestRunner.class)
public class ObservationProfileProviderTest {

    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    @Test
    public void profilesAreKeptPerNameAndLanguageWithTheirUiReferences() {
        // Three inserts, but the third repeats name and locale of the first, so only two rows
        // should remain.
        store("weekly_q", "de", "{\"v\":1}");
        store("weekly_q", "en", "{\"v\":1,\"lang\":\"en\"}");
        store("weekly_q", "de", "{\"v\":2}");

        // A locale with a region, de_AT, finds the row stored for de, and the content is that of
        // the latest insert, version 2.
        assertEquals("{\"v\":2}", content(ProfileTable.CONTENT_URI.buildUpon().appendPath("weekly_q").appendQueryParameter("locale", "de_AT").build()));
        assertEquals(2, count(ProfileTable.CONTENT_URI));
        // The locale query parameter filters rows, so only the single en row is counted.
        assertEquals(1, count(ProfileTable.CONTENT_URI.buildUpon().appendQueryParameter("locale", "en").build()));
        assertTrue(ObservationProfileFactory.create(RuntimeEnvironment.getApplication()).isAvailable("weekly_q"));
        // A name with no stored row is reported unavailable.
        assertFalse(ObservationProfileFactory.create(RuntimeEnvironment.getApplication()).isAvailable("monthly_q"));

        CustomProfileHelper.rememberUiReferenceForProfile("btn_quest", "weekly_q");
        // Remembering the same pair twice keeps one entry, so the list below has no repeat.
        CustomProfileHelper.rememberUiReferenceForProfile("btn_quest", "weekly_q");
        // daily_q has no stored profile, yet the reference is remembered for it as well.
        CustomProfileHelper.rememberUiReferenceForProfile("btn_quest", "daily_q");
        // Names come back in the order they were first remembered.
        assertEquals(Arrays.asList("weekly_q", "daily_q"), CustomProfileHelper.listProfilesForUiReference("btn_quest"));
        assertEquals(Collections.singletonList("btn_quest"), CustomProfileHelper.getAvailableUiRefsFromDB());

        // The selection picks the en row only, and the count of removed rows is returned; the null
        // selection then removes the de row that is left.
        assertEquals(1, resolver.delete(ProfileTable.CONTENT_URI, "locale = ?", new String[] {"en"}));
        assertEquals(1, resolver.delete(ProfileTable.CONTENT_URI, null, null));
        assertEquals(0, count(ProfileTable.CONTENT_URI));
    }

    /** As the profile download stores a profile it fetched. */
    private void store(String name, String locale, String content) {
        ContentValues values = new ContentValues();
        values.put("content", content);
        values.put("locale", locale);
        values.put("name", name);
        resolver.insert(ProfileTable.CONTENT_URI, values);
    }

    /**
     * Fails the test when the uri matches no row, instead of returning null.
     */
    private String content(Uri uri) {
        try (Cursor c = resolver.query(uri, new String[] {"content"}, null, null, null)) {
            assertTrue(c.moveToFirst());
            return c.getString(0);
        }
    }

    /**
     * Counts rows only; null asks for every column.
     */
    private int count(Uri uri) {
        try (Cursor c = resolver.query(uri, null, null, null, null)) {
            return c.getCount();
        }
    }
}
