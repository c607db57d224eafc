/*
 * Builds log data for a measurement type by delegating to a CustomProfileHelper created for the
 * same type, and supplies a view holder for observation log rows. The holder's setView must run
 * first, because setIconRes, setIcon, setSummary and bindEntries use the views it caches.
 * bindDetails then computes the icon and text for an entry, and bindEntries writes them into the
 * row, so bindDetails has to come before bindEntries.
 */
package at.ac.valvorix.commons.measurement.measurementhelpers;

import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import at.ac.valvorix.diabcare.gui.ObservationLogFragmentActivity;
import at.ac.valvorix.herzmobil2.R;

import app.sync.model.SyncContract;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultMeasurementHelper extends MeasurementHelper {

    private static final Logger LOG = LoggerFactory.getLogger(DefaultMeasurementHelper.class);
    private final String msmtType;
    private final CustomProfileHelper helper;

    public DefaultMeasurementHelper(String msmtType) {
        this.msmtType = msmtType;
        helper = new CustomProfileHelper(msmtType);
    }

    @Override
    public MeasurementLogData getMeasurementLogData(Map<String, Observation> observations) {
        LOG.debug("DefaultMeasurementHelper.getMsmtLogData");
        return helper.getMeasurementLogData(observations);
    }

    @Override
    public ViewHolder getViewHolder() {
        LOG.debug("Returning DefaultMeasurementHelper.ObsLogViewHolder");
        return new ObsLogViewHolder();
    }

    /**
     * Holds the row's child views plus the icon and text computed by the last bindDetails call;
     * the title is only stored and returned.
     */
    public static class ObsLogViewHolder implements ViewHolder {

        TextView dateTimeView;
        ImageView syncView;
        TextView entryView;
        ImageView iconView;
        ObservationLogFragmentActivity.LogTitle observationLog;
        private Drawable icon;
        private CharSequence text;

        @Override
        public void setView(View view) {
            dateTimeView = (TextView) view.findViewById(R.id.obs_log_date_time);
            syncView = (ImageView) view.findViewById(R.id.obs_log_sync);
            entryView = (TextView) view.findViewById(R.id.obs_log_entry);
            iconView = (ImageView) view.findViewById(R.id.obs_log_icon);
        }

        @Override
        public void bindDetails(ObservationLogFragmentActivity.LogEntries entries, Map<String, Observation> observations) {
            // The helper is chosen by the entry's own measurement type, not by the type this outer
            // helper was built with.
            MeasurementHelper helper = MeasurementHelper.forType(entries.getMsmtType());
            MeasurementLogData mData = helper.getMeasurementLogData(observations);
            if (mData.icon != null) {
                icon = mData.icon;
            } else {
                // When the log data has no icon, the generic drawable for the data's type is used.
                icon = MeasurementHelper.getTypeDrawable(mData.type);
            }
            text = mData.text;
        }

        /**
         * The same visibility applies to both the icon and the entry text.
         */
        @Override
        public void setIconRes(int visibility) {
            iconView.setVisibility(visibility);
            entryView.setVisibility(visibility);
        }

        @Override
        public ObservationLogFragmentActivity.LogTitle getTitle() {
            return observationLog;
        }

        @Override
        public void setTitle(ObservationLogFragmentActivity.LogTitle title) {
            this.observationLog = title;
        }

        @Override
        public void setIcon(Drawable iconDrawable) {
            // Sets the sync status image, not the entry icon.
            syncView.setImageDrawable(iconDrawable);
        }

        @Override
        public void setSummary(String summary) {
            dateTimeView.setText(summary);
        }

        @Override
        public void bindEntries(ObservationLogFragmentActivity.LogEntries entries, Map<String, Observation> observations) {
            iconView.setImageDrawable(icon);
            entryView.setText(text);
            // discarded entries are shown struck through
            if (SyncContract.ReviewAction.DISCARD.equals(entries.getValidity())) {
                // The OR adds the strike-through flag and keeps the other paint flags. The AND
                // with the complement below clears only that flag, so a strike-through set for an
                // earlier discarded entry on the same view does not persist.
                entryView.setPaintFlags(entryView.getPaintFlags() | TextPaint.STRIKE_THRU_TEXT_FLAG);
            } else {
                entryView.setPaintFlags(entryView.getPaintFlags() & (~TextPaint.STRIKE_THRU_TEXT_FLAG));
            }
            setIconRes(View.VISIBLE);
        }
    }
}
