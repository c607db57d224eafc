/*
 * Exercises the network operation journal only through ContentResolver. A PUT entry is inserted in
 * PROCESSING and updated twice through its row URI. It is then read back by data and operation,
 * and the test checks that an unknown status is rejected, that a VACUUM call works and that rows
 * are purged by age. The checks show that each update adds one to retry and moves ts_last_op past
 * the inserted 1000. The entry still matches operation PUT although the updates carry "GET".
 */
package app.cache.operation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import at.ac.valvorix.diabcare.bradatec.networkoperation.NetworkOperationContract;
import at.ac.valvorix.diabcare.bradatec.networkoperation.NetworkOperationContract.OperationTable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The network operation journal kept by the provider of the manifest. */
@RunWith(RobolectricTestRunner.class)
public class NetworkOperationProviderTest {

    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    @Test
    public void operationIsJournaledUpdatedWithRetriesAndPurgedWhenOld() {
        // as a request callback opens its journal entry
        ContentValues values = new ContentValues();
        values.put("operation", "PUT");
        values.put("data", "content://at.ac.valvorix.herzmobil2.observationprovider/Measurement/7");
        values.put("retry", 0);
        values.put("status", Operations.OperationStatus.PROCESSING.name());
        values.put("ts_last_op", 1000L);
        // The returned row URI is the handle for every later update.
        Uri op = resolver.insert(OperationTable.OPERATION_URI, values);

        ContentValues result = new ContentValues();
        result.put("status", Operations.OperationStatus.DONE_FAIL.name());
        result.put("result", "busy");
        result.put("result_code", 503);
        // The later query still finds the row with operation = PUT, so this value does not change
        // the stored operation.
        result.put("operation", "GET");
        assertEquals(1, resolver.update(op, result, null, null));
        result.put("status", Operations.OperationStatus.DONE_OK.name());
        result.put("result_code", 200);
        assertEquals(1, resolver.update(op, result, null, null));

        long lastOp;
        try (Cursor c = resolver.query(OperationTable.OPERATION_URI, null, "data = ? AND operation = ?",
                new String[] {values.getAsString("data"), "PUT"}, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("DONE_OK", c.getString(c.getColumnIndexOrThrow("status")));
            assertEquals(200, c.getInt(c.getColumnIndexOrThrow("result_code")));
            // Two updates starting from retry 0 give 2: each update counts as one retry.
            assertEquals(2, c.getInt(c.getColumnIndexOrThrow("retry")));
            lastOp = c.getLong(c.getColumnIndexOrThrow("ts_last_op"));
            assertTrue(lastOp > 1000L);
        }

        // A status that is not an OperationStatus name makes the update throw
        // IllegalArgumentException.
        result.put("status", "SOMETHING_ELSE");
        try {
            resolver.update(op, result, null, null);
            fail("only operation states are stored");
        } catch (IllegalArgumentException expected) {
        }

        // The VACUUM call through the contract URI answers with Bundle.EMPTY.
        assertEquals(Bundle.EMPTY, resolver.call(NetworkOperationContract.CONTENT_URI, "VACUUM", null, null));
        // The comparison is strictly "less than": a row stamped exactly lastOp is not deleted, but
        // lastOp + 1 on the next line catches it.
        assertEquals(0, resolver.delete(OperationTable.OPERATION_URI, "ts_last_op < ? ", new String[] {Long.toString(lastOp)}));
        assertEquals(1, resolver.delete(OperationTable.OPERATION_URI, "ts_last_op < ? ", new String[] {Long.toString(lastOp + 1)}));
    }
}
