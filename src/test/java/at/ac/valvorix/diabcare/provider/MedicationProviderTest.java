/*
 * Checks that the medication provider stores rows by insert, finds a single row by its uuid in the
 * path, answers the "VACUUM" call, and refuses both update and delete with
 * UnsupportedOperationException.
 */
package at.ac.valvorix.diabcare.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The insert-only medication store of the manifest. */
@RunWith(RobolectricTestRunner.class)
public class MedicationProviderTest {

    @Test
    public void medicationsAreStoredFoundByUuidAndNeverChanged() {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        ContentValues values = new ContentValues();
        values.put("uuid", "med-1");
        values.put("name", "Metformin 500 mg");
        values.put("locale", "de");
        // The returned row uri is kept only to show later that even an update aimed at an existing
        // row is refused.
        Uri row = resolver.insert(MedicationContract.CONTENT_URI, values);
        // The same ContentValues object is reused, so the second row replaces uuid and name but
        // keeps locale "de".
        values.put("uuid", "med-2");
        values.put("name", "Ramipril 5 mg");
        resolver.insert(MedicationContract.CONTENT_URI, values);

        // The last path segment is the uuid, not a row id, and with two rows stored exactly one
        // must match.
        try (Cursor c = resolver.query(Uri.withAppendedPath(MedicationContract.CONTENT_URI, "med-1"), new String[] {"name"}, null, null, null)) {
            assertEquals(1, c.getCount());
            assertTrue(c.moveToFirst());
            assertEquals("Metformin 500 mg", c.getString(0));
        }
        // Bundle has no value equality, so the call has to return the Bundle.EMPTY instance
        // itself.
        assertEquals(Bundle.EMPTY, resolver.call(MedicationContract.CONTENT_URI, "VACUUM", null, null));
        try {
            resolver.update(row, values, null, null);
            fail("medications are never updated");
        } catch (UnsupportedOperationException expected) {
        }
        try {
            resolver.delete(MedicationContract.CONTENT_URI, null, null);
            fail("medications are never deleted");
        } catch (UnsupportedOperationException expected) {
        }
    }
}
