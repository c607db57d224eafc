/*
 * Requests the server's report list for a time window in Unix seconds and passes a 200 response to
 * ReportListHandler, which applies it to the local reports. Each run blocks on the HTTP call and
 * then reports its outcome through sendStatus on a receiver shared with any child tasks. A 413
 * reply splits the window into two new ReportSyncTask instances one level deeper, each started
 * with execute. A task at depth 3 no longer splits.
 */
package app.bradatec.sync.task;

import android.content.Intent;
import android.content.SyncResult;
import android.net.Uri;
import android.os.ResultReceiver;

import at.ac.valvorix.commons.droid.application.config.ApplicationConfigPreferences;
import at.ac.valvorix.commons.droid.sntp.Clock;

import app.net.headers.HttpUtils;

import okhttp3.Request;
import okhttp3.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lists the reports of a sync period on the server and splits the period into
 * sub queries if the server reports too many reports for it.
 */
public class ReportSyncTask extends SyncTask {

    private final static Logger LOG = LoggerFactory.getLogger(ReportSyncTask.class);

    public final static Uri REPORT_URI = Uri.parse("kmc://report/");

    /**
     * Both bounds are Unix seconds, and -1 means unset: the start is then derived from the
     * configured sync days, and the enddate parameter is left out of the request.
     */
    private long startDate = -1;

    private long endDate = -1;

    /**
     * Number of splits that led to this task: 0 for the task started by the caller, and each child
     * of a split gets its parent's value plus one.
     */
    private int subqueryDepth = 0;

    public ReportSyncTask(ResultReceiver resultReceiver) {
        super(resultReceiver);
    }

    public ReportSyncTask setEndDate(long endDate) {
        this.endDate = endDate;
        return this;
    }

    public ReportSyncTask setStartDate(final long startDate) {
        this.startDate = startDate;
        return this;
    }

    @Override
    protected SyncResult doInBackground(Uri... params) {

        saveThreadName();

        for (final Uri uriToSync : params) {

            // for now, we list all reports - ignoring the given uri

            sendStatus(1);

            final Intent intent = new Intent("ACTION_LIST_REPORT").setData(uriToSync);
            LOG.debug("action list reports: " + intent.toUri(Intent.URI_INTENT_SCHEME));

            // Clock.now() is treated as milliseconds: with now at 100,000,000 and one sync day,
            // the start becomes (100,000,000 - 86,400,000) / 1000 = 13,600 seconds.
            long now = Clock.now();

            if (startDate < 0) {
                // start the sync the configured number of days ago
                startDate = (now - (ApplicationConfigPreferences.getSyncDays() * 24L * 60 * 60 * 1000)) / 1000;
            }

            LOG.debug("Listing reports for {} - {}", startDate, endDate);

            final Request.Builder requestBuilder =
                    new Request.Builder()
                            .url(buildListUrl(startDate, endDate).toString())
                            .addHeader(HttpUtils.DefaultHeaders.JsonAcceptHeader.ACCEPT_JSON.getName(),
                                    HttpUtils.DefaultHeaders.JsonAcceptHeader.ACCEPT_JSON.getValue());

            Response response = null;
            // The value sent through sendStatus when nothing changes it: an exception, a 401 or
            // 403, or a 413 that can no longer be split all leave it at 2.
            int mainReportSyncStatus = 2;
            try {
                final Request listReportsRequest = requestBuilder.build();

                LOG.debug("GET: " + listReportsRequest.url());
                response = httpClient.newCall(listReportsRequest).execute();

                switch (response.code()) {
                    case 200:
                        LOG.debug("Got a list of reports from the server ");
                        // handle listing of available reports from server on client
                        ReportListHandler listReportHandler = new ReportListHandler(listReportsRequest);
                        listReportHandler.setResultReceiver(getReceiver());
                        // we want the call to this receiver to block in order to know if we need to recurse
                        listReportHandler.handleResponse(response);
                        // we reset the return code to prevent the sending of something
                        // until the sub query is done
                        mainReportSyncStatus = -1;
                        break;
                    case 401:
                    case 403:
                        LOG.warn("Detected unauthorized account while listing reports: {}", response.code());
                        break;
                    case 413:
                        LOG.debug("Too many reports in sync period -> will trigger two sub queries between {} and {}", startDate, endDate);
                        // On success two child tasks are started with this task's receiver, and
                        // this task then sends 3 for itself.
                        if (splitAndRetry(startDate, endDate, Clock.now())) {
                            mainReportSyncStatus = 3;
                        }
                        break;
                    default:
                        LOG.warn("Ignoring unknown status code while listing server side reports: {}", response.code());
                        // Unexpected codes also send -1, the same value sent after a handled 200.
                        mainReportSyncStatus = -1;
                }

            } catch (Exception e) {
                LOG.error("Couldn't get the list of server side reports -  " + e.getMessage());
            } finally {
                // Closing releases the connection in every outcome, including after handleResponse
                // has read the body.
                if (response != null) {
                    LOG.debug("Closing request ");
                    response.close();
                }
            }

            LOG.debug("list reports done: " + mainReportSyncStatus);
            sendStatus(mainReportSyncStatus);

            // Every child task created by a split sends one additional 3 after its own status.
            if (subqueryDepth > 0) {
                LOG.debug("Sending extra subquery response success");
                sendStatus(3);
            }

            restoreThreadName();
        }

        return null;
    }

    public ReportSyncTask setSubqueryDepth(final int subqueryDepth) {
        this.subqueryDepth = subqueryDepth;
        return this;
    }

    private Uri buildListUrl(final long startDate, final long endDate) {
        Uri.Builder intreg = Uri
                .parse(baseUrl)
                .buildUpon()
                .appendEncodedPath("api/v1/feedback/")
                .appendQueryParameter("startdate", Long.toString(startDate))
                .appendQueryParameter("collapse", Boolean.TRUE.toString());

        // An end of 0 or below is left out, which leaves the listing open-ended; ReportListHandler
        // then uses the current time as the end.
        if (endDate > 0) {
            intreg.appendQueryParameter("enddate", Long.toString(endDate));
        }

        return intreg.build();
    }

    private boolean splitAndRetry(final long startDate, final long endDate, final long now) {

        boolean retval = true;

        // the recursion only goes max 3 depth

        if (subqueryDepth >= 3) {
            LOG.error("Too many subqueries triggered - we won't be able to down sync");
            retval = false;

        } else {

            // Worked example: a start of 1,000, an unset end and now at 5,000,000 ms give an end
            // of 5,000 and a half of 2,000, so child one covers 3,000 to 5,000 and child two
            // covers 1,000 to 2,999.
            long newEndDate = (endDate >= 0) ? endDate : now / 1000;

            long halfDuration = (newEndDate - startDate) / 2;

            // The two windows neither overlap nor leave a gap, because the second ends one second
            // before the first starts.
            long newStart1 = newEndDate - halfDuration;
            long newEnd1 = newEndDate;
            long newStart2 = startDate;
            long newEnd2 = newStart1 - 1;

            int nextSubqueryDepth = subqueryDepth + 1;
            LOG.info("Part{}.1 {} - {}", nextSubqueryDepth, newStart1, newEnd1);
            LOG.info("Part{}.2 {} - {}", nextSubqueryDepth, newStart2, newEnd2);

            // ////////////////////////////////
            // First half
            // ////////////////////////////////

            ReportSyncTask syncTask1 = new ReportSyncTask(getReceiver());
            syncTask1.setStartDate(newStart1);
            syncTask1.setEndDate(newEnd1);
            syncTask1.setSubqueryDepth(nextSubqueryDepth);
            syncTask1.execute(REPORT_URI);

            // Each started child is followed by a status 1 from this task, so a split sends two of
            // them before this task's own final 3.
            sendStatus(1);

            // ////////////////////////////////
            // Second half
            // ////////////////////////////////

            ReportSyncTask syncTask2 = new ReportSyncTask(getReceiver());
            syncTask2.setStartDate(newStart2);
            syncTask2.setEndDate(newEnd2);
            syncTask2.setSubqueryDepth(nextSubqueryDepth);
            syncTask2.execute(REPORT_URI);

            sendStatus(1);
        }

        return retval;
    }
}
