/*
 * Reconciles one server listing of reports for a sync period with the reports stored locally
 * through the report content provider. handleResponse reads the period from the request's
 * startdate and enddate query parameters and loads the local reports created in that period. It
 * then walks the server's feedback array: unknown remote ids are inserted and queued for download,
 * and known ones are upgraded when the server status ranks higher. Local reports the server no
 * longer lists may be deleted. The insert, update and delete counts go to the optional
 * ResultReceiver as a result bundle, or an error bundle is sent if parsing fails.
 */
package app.bradatec.sync.task;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.os.ResultReceiver;

import at.ac.valvorix.commons.droid.application.config.ApplicationConfigPreferences;

import app.cache.report.Reports;
import app.bradatec.config.AppContext;

import at.ac.valvorix.diabcare.bradatec.report.persistence.ReportContract;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;

import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReportListHandler {

    private final static Logger LOG = LoggerFactory.getLogger(ReportListHandler.class);

    private final ContentResolver contentResolver;

    private ResultReceiver resultReceiver;

    /**
     * Totals built up while handling a response and reported in the result bundle; updatedCount
     * and deletedCount add the row counts returned by the provider, while insertedCount counts
     * insert attempts.
     */
    int insertedCount = 0;

    int updatedCount = 0;

    int deletedCount = 0;

    private final Request request;

    /**
     * Kept so sendError can report the raw body and status code of a listing that failed to parse.
     */
    private String responseBody;
    private int responseCode;

    public ReportListHandler(final Request request) {
        this.request = request;
        contentResolver = AppContext.getContext().getContentResolver();
    }

    public void setResultReceiver(final ResultReceiver resultReceiver) {
        this.resultReceiver = resultReceiver;
    }

    /**
     * for each report we fetch from the server, there is a number of scenarios
     * involving local reports:
     * - no report locally -> create and sync report locally
     * - has report with remote id but status is different -> take the status which supersedes the other
     *
     * @param response the response listing the reports of the sync period
     */
    public void handleResponse(final Response response) throws IOException {

        if (response == null) {
            LOG.error("Ignoring empty list report response");
            return;
        }

        try {
            responseBody = response.body().string();
            responseCode = response.code();

            LOG.debug("Got response for listing reports: " + responseBody);

            // the request url carries the sync period
            final HttpUrl feedbackUpdateTimestamp = response.request().url();

            // startdate
            long startDate = Long.parseLong(feedbackUpdateTimestamp.queryParameter("startdate"));
            // Both bounds are Unix seconds; without an enddate parameter the period ends at the
            // current system time, e.g. 1,500,000 ms gives 1,500.
            long endDate;
            if (feedbackUpdateTimestamp.queryParameterNames().contains("enddate")) {
                endDate = Long.parseLong(feedbackUpdateTimestamp.queryParameter("enddate"));
            } else {
                endDate = System.currentTimeMillis() / 1000;
            }

            final JSONObject json = new JSONObject(responseBody);
            final JSONArray feedback = json.getJSONArray("feedback");
            final Collection<ReportRecord> storedReports = queryLocalReports(startDate, endDate);
            LOG.debug("Count local reports in sync period {} AND {} : {}", startDate, endDate, storedReports.size());

            // Indexed by remote id so each server record finds its local counterpart directly; the
            // set already holds at most one record per remote id because ReportRecord equality
            // uses only that id.
            final Map<Long, ReportRecord> localReportsByRemoteId =
                    new HashMap<Long, ReportRecord>(storedReports.size());
            for (final ReportRecord local : storedReports) {
                localReportsByRemoteId.put(local.remoteId, local);
            }

            for (int i = 0; i < feedback.length(); i++) {

                final JSONObject feedbackRecord = feedback.getJSONObject(i);
                final long remoteId = feedbackRecord.getLong("id");
                // Upper-cased with a fixed locale so the name matches the enum constants whatever
                // the device locale is.
                final String feedbackStatusString = feedbackRecord.getString("status").toUpperCase(Locale.US);
                final ReportRecord localReport = localReportsByRemoteId.get(remoteId);

                try {
                    // fallback strategy is new report - you can only go up from here
                    Reports.ReportStatus remoteReportStatus = Reports.ReportStatus.NEW;

                    try {
                        remoteReportStatus = Reports.ReportStatus.valueOf(feedbackStatusString);
                    } catch (IllegalArgumentException e) {
                        LOG.warn("Resetting unknown report status ({}) to NEW for {}", feedbackStatusString, remoteId);
                    }

                    final ReportRecord remoteReportRecord = new ReportRecord(
                            feedbackRecord.getLong("id"),
                            remoteReportStatus,
                            feedbackRecord.getString("subject"),
                            feedbackRecord.getString("created")
                    );

                    // A matched local report is removed from storedReports afterwards, so once the
                    // loop ends the set holds only the local reports the server did not list for
                    // this period.
                    if (localReport != null) {

                        // Statuses only move forward: the remote status is written only when it is
                        // declared later in Reports.ReportStatus than the local one, so an equal
                        // or earlier server status leaves the row untouched.
                        if (remoteReportRecord.status.ordinal() > localReport.status.ordinal()) {
                            LOG.info("Remote report status supersedes local one -> updating db");
                            ContentValues cv = new ContentValues();
                            cv.put("status", remoteReportRecord.status.toString());
                            // The row is addressed by appending the remote id to the report URI,
                            // the same addressing used for deletion and for the download task.
                            updatedCount += contentResolver.update(
                                    ReportContract.ReportTable.REPORT_URI.buildUpon().appendPath(Long.toString(remoteReportRecord.remoteId)).build(),
                                    cv, null, null
                            );
                        }
                        // take report of this report from remaining list of local reports
                        storedReports.remove(localReport);
                    } else {
                        // A remote id with no local report in the period becomes a new row plus a
                        // download.
                        persistRemoteReport(remoteReportRecord);
                    }

                } catch (IllegalArgumentException e) {
                    // An IllegalArgumentException while handling one record skips just that
                    // record; a JSONException from a missing field instead ends the whole loop
                    // through the outer catch.
                    LOG.error("Didn't understand remote report: " + e);
                }

            }

            // run over all remaining local reports which have not been processed yet and just delete
            // them if the sync policy dictates that remote reports have primacy over local ones
            LOG.debug("Remaining local reports after handling remote ones: " + storedReports.size());
            // With wipe-down sync off, reports missing from the server listing are kept locally.
            if (ApplicationConfigPreferences.isWipeDownSyncEnabled()) {
                for (final ReportRecord orphanedRecord : storedReports) {
                    deletedCount += contentResolver.delete(
                            ReportContract.ReportTable.REPORT_URI.buildUpon().appendPath(Long.toString(orphanedRecord.remoteId)).build(),
                            null, null
                    );
                }
            }

            LOG.debug("Action list reports remotely handled-> " +
                            "ins: {}, upd: {}, del: {}",
                    insertedCount, updatedCount, deletedCount
            );

            // Sent only after the whole array has been handled; a parse failure sends the error
            // bundle instead.
            final Bundle resultBundle = new Bundle();
            resultBundle.putInt("at.ac.valvorix.diabcare.sync.ReportSyncAdapter.EXTRA_NUM_INS", insertedCount);
            resultBundle.putInt("at.ac.valvorix.diabcare.sync.ReportSyncAdapter.EXTRA_NUM_UPD", updatedCount);
            resultBundle.putInt("at.ac.valvorix.diabcare.sync.ReportSyncAdapter.EXTRA_NUM_DEL", deletedCount);
            sendResult(resultBundle);

        } catch (JSONException e) {
            // Counts gathered before the failing record stay in the fields and database changes
            // already made remain, but no result bundle is sent.
            LOG.error("Couldn't parse the list of reports - ignoring: " + e);
            sendError(e, request.url().toString());
        }
    }

    /**
     * Inserts the new row, then starts a ReportDownloadTask on the report URI with the remote id
     * appended and passes the server status along; insertedCount is raised whatever the provider's
     * insert returned.
     */
    private void persistRemoteReport(final ReportRecord remoteReportRecord) {

        // ok - store report
        LOG.debug("Persisting new remote report: " + remoteReportRecord.remoteId);
        ContentValues cv = new ContentValues();
        cv.put("remote_id", remoteReportRecord.remoteId);
        cv.put("status", remoteReportRecord.status.toString());
        cv.put("created", remoteReportRecord.created);
        cv.put("subject", remoteReportRecord.subject);
        contentResolver.insert(
                ReportContract.ReportTable.REPORT_URI, cv
        );

        // we know that the remote report is supposed to exist remotely
        final ReportDownloadTask reportDownloadTask = new ReportDownloadTask();
        reportDownloadTask.setStatus(remoteReportRecord.status);

        reportDownloadTask.execute(
                ReportContract.ReportTable.REPORT_URI.buildUpon().appendPath(Long.toString(remoteReportRecord.remoteId)).build()
        );

        insertedCount++;
    }

    /**
     * Same keys and codes as BradatecCallback: code 2 for errors, code 3 for results.
     */
    protected void sendError(Exception e, String endpoint) {
        if (resultReceiver != null) {
            final Bundle bundle = new Bundle();
            bundle.putString("at.ac.valvorix.commons.bradatec.AbstractBradatecTask.RESPONSE", responseBody);

            bundle.putInt("at.ac.valvorix.commons.bradatec.AbstractBradatecTask.RESPONSE_SC", responseCode);

            if (e != null) {
                bundle.putString("at.ac.valvorix.commons.bradatec.AbstractBradatecTask.ERROR_DETAIL_MSG", e.getMessage() + "@" + endpoint);
            }

            resultReceiver.send(2, bundle);
        }
    }

    /**
     * Nothing is sent when no receiver was set.
     */
    protected void sendResult(Bundle data) {
        if (resultReceiver != null) {
            resultReceiver.send(3, data);
        }
    }

    private Collection<ReportRecord> queryLocalReports(final long startDate, final long endDate) throws JSONException {

        // Converts the stored created text and both bounds to Unix seconds, so a report belongs to
        // the period when its creation time lies between startDate and endDate inclusive, e.g. a
        // range of 100 to 200 includes both 100 and 200.
        final String selection = "(strftime('%s', created) BETWEEN strftime('%s', ?,'unixepoch') AND strftime('%s', ?,'unixepoch'))";
        final String[] selectionArgs = {Long.toString(startDate), Long.toString(endDate)};
        final String[] result_columns = new String[]{
                "remote_id",
                "status"
        };

        // A HashSet keyed by remote id, so two local rows sharing a remote id collapse into one
        // record.
        final Collection<ReportRecord> retval = new HashSet<ReportRecord>();
        final Cursor c = contentResolver.query(
                ReportContract.ReportTable.REPORT_URI, result_columns,
                selection, selectionArgs, null
        );

        while (c.moveToNext()) {
            // Columns are read by position, in the order of result_columns: remote_id, then
            // status.
            Long remoteId = c.getLong(0);
            LOG.debug("Found report locally in sync period {} AND {}: {}", startDate, endDate, remoteId);
            retval.add(new ReportRecord(
                            remoteId,
                            Reports.ReportStatus.valueOf(c.getString(1)),
                            null,
                            null
                    )
            );
        }
        c.close();

        return retval;
    }

    /**
     * Holds one report's remote id and status; subject and created are filled only for server
     * records, and local records leave them null.
     */
    private static class ReportRecord {
        private final long remoteId;
        private final Reports.ReportStatus status;
        private String subject;
        private String created;

        /**
         * Identity is the remote id alone, so the HashSet treats records with the same remote id
         * as one, whatever their status.
         */
        @Override
        public boolean equals(final Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            ReportRecord that = (ReportRecord) o;

            return remoteId == that.remoteId;
        }

        @Override
        public int hashCode() {
            // Folds the 64-bit id into 32 bits the same way Long.hashCode does, consistent with
            // equals.
            return (int) (remoteId ^ (remoteId >>> 32));
        }

        private ReportRecord(long remoteId, Reports.ReportStatus status, String subject, String created) {
            this.remoteId = remoteId;
            this.status = status;
            this.subject = subject;
            this.created = created;
        }
    }
}
