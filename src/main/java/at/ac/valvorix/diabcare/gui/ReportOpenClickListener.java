/*
 * Opens the report view activity for the report bound to a list card. It builds the intent from
 * the current activity's own intent, so its extras are carried along. It then targets the report
 * view activity with a view action, a UX marker and the report's content URI.
 */
package at.ac.valvorix.diabcare.gui;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;

import at.ac.valvorix.diabcare.bradatec.report.persistence.ReportContract;

class ReportOpenClickListener implements View.OnClickListener {
    final ReportCardActivity.ReportAdapter.ReportCardViewHolder viewHolder;
    final ReportCardActivity.ReportAdapter adapter;

    ReportOpenClickListener(ReportCardActivity.ReportAdapter.ReportCardViewHolder viewHolder, ReportCardActivity.ReportAdapter adapter) {
        this.viewHolder = viewHolder;
        this.adapter = adapter;
    }

    @Override
    public void onClick(View view) {
        // open ReportDialogActivity to show the selected report
        ReportCardActivity.logger.debug("onClick: {} -> {}", view, this.viewHolder.report);
        // The view's context must be an Activity, or this cast fails. Copying its intent keeps the
        // existing extras and flags.
        final Intent intent = new Intent(((Activity) view.getContext()).getIntent());
        intent.setComponent(new ComponentName(view.getContext(), ReportDialogActivity.class));
        intent.setAction(Intent.ACTION_VIEW);
        intent.putExtra("at.ac.valvorix.diabcare.gui.ReportDialogActivity.EXTRA_META_UX",
            "REPORT_UX_MAIN");
        // The data URI is the report table URI with the remote id appended as the last path
        // segment. For example, remote id "42" gives REPORT_URI/42.
        intent.setData(ReportContract.ReportTable.REPORT_URI.buildUpon().
            appendPath(this.viewHolder.report.getRemoteId()).build());
        view.getContext().startActivity(intent);
    }
}
