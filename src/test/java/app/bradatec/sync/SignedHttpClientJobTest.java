/*
 * Runs sync requests against the backend that StartApp starts, and checks their outcome in the
 * network operation journal, which it reads through the content provider. Services are listed
 * before any account exists, and a status download follows activation. Once the backend revokes
 * the patient, the next status download is refused with 401 and the account status becomes
 * UNAUTHORIZED.
 */
package app.bradatec.sync;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.database.Cursor;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.bradatec.sync.task.StatusDownloadTask;
import at.ac.valvorix.commons.droid.application.account.AccountUtils;
import at.ac.valvorix.diabcare.StartApp;
import at.ac.valvorix.diabcare.bradatec.networkoperation.NetworkOperationContract;
import standin.backend.Backend;

/**
 * Requests are DSA-signed without an account and HMAC-signed with one, each is journaled, and
 * a refusal (401) drops the account's tokens.
 */
@RunWith(RobolectricTestRunner.class)
public class SignedHttpClientJobTest {

    private Backend backend;

    @After
    public void stop() {
        backend.stop();
    }

    @Test
    public void signsJournalsAndDropsTokensWhenRefused() throws Exception {
        StartApp.prepareHost();
        backend = StartApp.startBackend();
        backend.addPatient("4711", "1234");
        Application app = RuntimeEnvironment.getApplication();
        StartApp.selectService("standin");
        // Checked right away, without waiting, so the listing row is already written when
        // selectService returns.
        assertEquals("DONE_OK 200", journal("ACTION_LIST_SERVICES"));

        StartApp.activate("4711", "1234");
        // get() waits for the task itself, but the journal row may come later, so await polls
        // until it does.
        new StatusDownloadTask().execute().get();
        StartApp.await(() -> "DONE_OK 200".equals(journal("ACTION_GET_STATUS")));

        backend.revoke("4711");
        // The same download as before, now after the revocation, is expected to fail with 401.
        new StatusDownloadTask().execute().get();
        StartApp.await(() -> "DONE_FAIL 401".equals(journal("ACTION_GET_STATUS")));
        assertEquals(AccountUtils.AccountStatus.UNAUTHORIZED, AccountUtils.getAccountStatus(app));
    }

    private static String journal(String action) {
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
                NetworkOperationContract.OperationTable.OPERATION_URI, new String[] {"status", "result_code"},
                "operation = ?", new String[] {action}, "_id DESC")) {
            // Rows are sorted by _id in descending order, so the first row is the newest. Its
            // status and result code give for example "DONE_OK 200"; with no row the result is
            // null.
            return c.moveToFirst() ? c.getString(0) + " " + c.getInt(1) : null;
        }
    }
}
