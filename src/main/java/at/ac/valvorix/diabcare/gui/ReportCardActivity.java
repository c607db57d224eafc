/*
 * Shows the user's reports as a list of cards, loaded through the report content provider and
 * limited to three statuses, newest first. A ContentObserver is registered in onStart and
 * unregistered in onStop. While registered, it refreshes either the changed row or, when that row
 * cannot be found, the whole list; onStart reloads everything to pick up changes made in between.
 * NFC foreground dispatch is turned on in onResume and off in onPause, and local authentication
 * runs on each resume. The menu offers help and a manual sync, and the title shows the account
 * name once the account status is past SERVICE_KNOWN.
 */
package at.ac.valvorix.diabcare.gui;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.bradatec.config.AppContext;
import app.cache.report.Reports.ReportStatus;
import app.nfc.NfcHelper;
import app.auth.ui.LocalAuthenticator;

import at.ac.valvorix.commons.droid.analytics.PiwikAnalytics;
import at.ac.valvorix.commons.droid.application.account.AccountUtils;
import at.ac.valvorix.commons.droid.gui.GuiUtil;
import at.ac.valvorix.commons.droid.util.Iso8601Utils;
import at.ac.valvorix.commons.droid.util.gui.InactivityTimer;
import at.ac.valvorix.diabcare.bradatec.report.persistence.Report;
import at.ac.valvorix.diabcare.bradatec.report.persistence.ReportContract.ReportTable;
import at.ac.valvorix.diabcare.bradatec.report.persistence.ReportProvider;
import at.ac.valvorix.diabcare.sync.AutoUnregisterObserver;
import at.ac.valvorix.diabcare.sync.ReportSyncAdapter;
import at.ac.valvorix.herzmobil2.R;

import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReportCardActivity extends Activity {

    final static Logger logger = LoggerFactory.getLogger(ReportCardActivity.class);

    /**
     * Built once in onCreate and handed to NfcHelper.enableDispatch on every resume.
     */
    private PendingIntent pendingIntent;
    private LocalAuthenticator authenticator;
    /**
     * Created in onCreate and registered with the content resolver only between onStart and
     * onStop.
     */
    private ContentObserver reportObserver;

    /**
     * Handle of the latest manual sync request, unregistered in onDestroy; stays null if no sync
     * was requested.
     */
    private AutoUnregisterObserver syncRequest = null;

    /**
     * Null until onCreateOptionsMenu has run.
     */
    MenuItem syncMenuItem = null;
    SwipeRefreshLayout swipeRefresh = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        PiwikAnalytics.trackScreen(this);

        logger.debug("onCreate - intent: " + getIntent());

        // NFC dispatched PendingIntent
        pendingIntent = PendingIntent.getActivity(this, 0,
                new Intent(this, ReportCardActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_UPDATE_CURRENT);

        setContentView(R.layout.report_card_activity);

        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        swipeRefresh.setOnRefreshListener(new ReportCardRefreshListener(this));

        RecyclerView recycler = (RecyclerView) findViewById(android.R.id.list);
        recycler.setLayoutManager(new LinearLayoutManager(this));
        recycler.setHasFixedSize(true);

        ReportAdapter adapter = ReportAdapter.create(this);
        // Stable ids come from getItemId, which parses each report's remote id.
        adapter.setHasStableIds(true);
        // registering the empty view (displayed is the adapter has no content)
        adapter.setEmptyView(findViewById(android.R.id.empty));
        recycler.setAdapter(adapter);

        // The observer holds this adapter instance, the same one onStart later fetches back from
        // the RecyclerView.
        reportObserver = new ReportChangeObserver(adapter);

        updateTitle();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.feedback, menu);

        syncMenuItem = menu.findItem(R.id.menu_request_sync);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Null unless the sync menu item was used while this activity lived.
        if (syncRequest != null) {
            syncRequest.unregister();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.menu_help:
            logger.debug("Showing help for reports");
            GuiUtil.showHelpDialog(getFragmentManager(), R.layout.report_list_help);
            return true;
        case R.id.menu_request_sync:
            // Each tap replaces the stored handle, and the listener is given the tapped menu item.
            syncRequest = ReportSyncAdapter.requestManualSync(
                    new ReportCardSyncListener(this, item));
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        NfcHelper.disableDispatch(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        logger.debug("onResume");
        NfcHelper.enableDispatch(this, pendingIntent);
        // The authenticator is created on the first resume and reused afterwards.
        if ((authenticator) == null) {
            authenticator = new LocalAuthenticator(this);
        }
        // The result is only logged here.
        if (authenticator.authenticateFromIntent()) {
            logger.debug("Authenticator has allowed access");
        }
        // Resuming is reported to the inactivity timer as user activity.
        onUserInteraction();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // notifyForDescendants is true, so changes on URIs below REPORT_URI also reach the
        // observer, and updateReport reads the row id from such a URI.
        getContentResolver().registerContentObserver(ReportTable.REPORT_URI,
                true, reportObserver);
        logger.debug("ReportChangeObserver registered");
        // Picks up changes made while the activity was stopped and the observer was unregistered.
        ReportAdapter adapter = (ReportAdapter) ((RecyclerView) findViewById(android.R.id.list)).getAdapter();
        adapter.loadReports();
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onStop() {
        super.onStop();
        getContentResolver().unregisterContentObserver(reportObserver);
        logger.debug("ReportChangeObserver unregistered");
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        InactivityTimer.getInstance().onUserActivity(this);
    }

    private void updateTitle() {
        // The check compares enum ordinals, so any AccountStatus declared after SERVICE_KNOWN
        // selects the account name.
        if (AccountUtils.getAccountStatus(this).ordinal()
                > AccountUtils.AccountStatus.SERVICE_KNOWN.ordinal()) {
            setTitle(Html.fromHtml(AccountUtils.getAccount(this).name));
        } else {
            setTitle(Html.fromHtml(getResources().getString(R.string.app_name)));
        }
    }

    /**
     * Its Handler uses the main looper, so onChange and the adapter calls in it run on the UI
     * thread.
     */
    private static class ReportChangeObserver extends ContentObserver {

        private final ReportAdapter adapter;

        protected ReportChangeObserver(ReportAdapter adapter) {
            super(new Handler(Looper.getMainLooper()));
            this.adapter = adapter;
        }

        @Override
        public boolean deliverSelfNotifications() {
            return super.deliverSelfNotifications();
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            super.onChange(selfChange, uri);
            logger.debug("onChange: {} - {}", selfChange, uri);

            // The list is first redrawn from the in-memory reports; updateReport then refreshes
            // the changed row from the database and notifies again.
            adapter.notifyDataSetChanged();

            if (adapter.getItemCount() > 0) {
                logger.debug("onChange: id of position 0: {}", adapter.getItemId(0));
            }
            adapter.updateReport(uri);
        }
    }

    /**
     * Adapter for the report activity list
     */
    static class ReportAdapter extends RecyclerView.Adapter<ReportAdapter.ReportCardViewHolder> {

        /**
         * In-memory query result whose indices match adapter positions; loadReports refills it and
         * updateReport patches single rows.
         */
        private final ArrayList<Report> reports;
        private final DateFormat dateFormat;
        /**
         * The resolver comes from the application context passed by create, so the adapter keeps
         * no reference to the activity.
         */
        private final WeakReference<ContentResolver> resolverRef;
        /**
         * WHERE clause built from the string forms of three ReportStatus values, shaped status IN
         * ('x','y','z'); reports in any other status are not loaded.
         */
        private static final String statusSelection = "status IN (" + "'"
                + ReportStatus.DOWNLOADED + "'," + "'" + ReportStatus.VIEWED
                + "'," + "'" + ReportStatus.CONFIRMED + "'" + ")";
        /**
         * Optional view shown when reports is empty; null until setEmptyView is called.
         */
        private View emptyView;

        public static ReportAdapter create(Context context) {
            return new ReportAdapter(context.getApplicationContext());
        }

        private ReportAdapter(Context context) {
            dateFormat = SimpleDateFormat.getDateTimeInstance(
                    SimpleDateFormat.MEDIUM,
                    SimpleDateFormat.SHORT);

            resolverRef = new WeakReference<ContentResolver>(
                    context.getContentResolver());

            reports = new ArrayList<Report>();
            // The constructor loads at once, while emptyView is still null, so the empty state is
            // applied later by setEmptyView.
            loadReports();
        }

        /**
         * Load the reports by doing a database query. The reports list will be cleared first.
         */
        private void loadReports() {
            logger.debug("loading all reports from the database");
            reports.clear();

            // The column indices read below (0 id, 1 remote id, 2 subject, 3 status, 4 created, 5
            // body) depend on this order in ReportProvider.PROJECTION; rows come back newest
            // created first.
            Cursor cursor = resolverRef.get().query(
                    ReportTable.REPORT_URI,
                    ReportProvider.PROJECTION,
                    statusSelection,
                    null,
                    "created DESC");

            while (cursor.moveToNext()) {
                // ReportStatus.valueOf throws IllegalArgumentException for a status string with no
                // matching constant, which ends the load.
                reports.add(new Report.Builder(cursor.getLong(0))
                        .setRemoteId(cursor.getString(1))
                        .setSubject(cursor.getString(2))
                        .setStatus(ReportStatus.valueOf(cursor.getString(3)))
                        .setCreated(Iso8601Utils.getInstance().parseDate(cursor.getString(4)))
                        .setBody(cursor.getString(5)).build());
            }
            cursor.close();
            // Every reload updates the empty view's visibility.
            refreshEmptyState();
        }

        private void refreshEmptyState() {
            if (emptyView != null) {
                emptyView.setVisibility((reports.isEmpty()
                        ? View.VISIBLE : View.GONE));
            }
        }

        @Override
        public void onBindViewHolder(ReportCardViewHolder viewHolder, int position) {
            Report report = reports.get(position);

            // Reports with an empty subject show getSummary(60) instead.
            viewHolder.subjectView.setText((report.getSubject().isEmpty()
                    ? report.getSummary(60) : report.getSubject()));
            viewHolder.createdView.setText(dateFormat.format(report.getCreated()));
            // The status ordinal is used as the drawable level, so the order of the ReportStatus
            // constants picks the icon state.
            viewHolder.statusIcon.setImageLevel(report.getStatus().ordinal());
            // The holder keeps the bound report, and its click listener is given the holder.
            viewHolder.report = report;
        }

        @Override
        public ReportCardViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.report_card, parent, false);
            return new ReportCardViewHolder(view);
        }

        @Override
        public int getItemCount() {
            return reports.size();
        }

        @Override
        public long getItemId(int position) {
            // super.getItemId gives RecyclerView.NO_ID, which is kept when the remote id is not
            // numeric. For example, remote id "17" yields 17, while "abc" yields NO_ID.
            long id = super.getItemId(position);
            try {
                id = Long.parseLong(reports.get(position).getRemoteId());
            } catch (NumberFormatException nfe) {
                logger.warn("getItemId: {} is not a valid (numerical) ID for the adapter - returning NO_ID",
                        reports.get(position).getRemoteId());
            }
            return id;
        }

        /**
         * Reload the {@link Report} with the given URI new from the database and update the item in the adapter's
         * local list too.
         *
         * @param uri The URI of the {@link Report} which has been updated.
         */
        public void updateReport(Uri uri) {
            logger.debug("updateReport: {}", uri);

            // -1 marks an unparsable id; findPosition then matches no row unless some remote id
            // parses to -1, so the full reload path runs.
            long id = -1;
            try {
                id = Long.parseLong(uri.getLastPathSegment());
            } catch (NumberFormatException e) {
                // the ID wasn't a number - reload all reports
                logger.error("Ignoring non numerical ID (will reload all the reports): {}", uri.getLastPathSegment());
            }

            // Example: a URI ending in /42, with reports[3] holding remote id "42", gives position
            // 3, so only that row is reloaded and redrawn.
            int position = findPosition(id);
            if (position > -1) {
                // FIXME This is a database access from the main thread
                Report report = ReportProvider.loadReport(AppContext.getContext(), uri);
                logger.debug("updateReport at position {} -> {}", position, report);
                // update the local list
                reports.set(position, report);
                // notify the adapter
                notifyItemChanged(position);
            } else {
                // the position was not found - reload all
                logger.warn("Couldn't find the position for {} - will update all reports", uri);
                // Fallback for unknown or non-numeric ids: full query plus a full redraw.
                loadReports();
                notifyDataSetChanged();
            }
        }

        private int findPosition(long id) {
            int position = -1;
            // Linear scan that returns the first match; a row with a non-numeric remote id is
            // logged and skipped rather than ending the search.
            for (int i = 0; i < reports.size(); ++i) {
                try {
                    if (Long.parseLong(reports.get(i).getRemoteId()) == id) {
                        position = i;
                        break;
                    }
                } catch (NumberFormatException e) {
                    logger.error("Cannot determine position looking for id='{}' - not a valid numerical id: {}", id, reports.get(i).getRemoteId());
                }
            }
            logger.debug("getPositionForId: {} -> {}", id, position);
            return position;
        }

        public void setEmptyView(View emptyView) {
            this.emptyView = emptyView;
            // Applies the empty state at once, since the constructor's load ran before any empty
            // view was set.
            refreshEmptyState();
        }

        protected class ReportCardViewHolder extends RecyclerView.ViewHolder {

            ImageView statusIcon;
            TextView subjectView;
            TextView createdView;

            Report report;

            /**
             * Looks up the card's three views once and attaches a click listener that gets this
             * holder and the adapter.
             */
            private ReportCardViewHolder(View itemView) {
                super(itemView);
                statusIcon = (ImageView) itemView.findViewById(R.id.report_status);
                subjectView = (TextView) itemView.findViewById(R.id.report_subject);
                createdView = (TextView) itemView.findViewById(R.id.report_created);

                // Click listener
                itemView.setOnClickListener(new ReportOpenClickListener(this, ReportAdapter.this));
            }
        }
    }
}
