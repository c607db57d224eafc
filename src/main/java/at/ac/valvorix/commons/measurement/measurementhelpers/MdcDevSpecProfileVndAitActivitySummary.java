/*
 * Builds, logs and displays daily activity summaries read over NFC: minutes spent sedentary,
 * lightly, fairly and very active, plus resting heart rate. createFromValues packs the readings
 * into observation bundles and a measurement whose id is digested from the device and the values.
 * getMeasurementLogData renders the readings as one text line, and ActivityViewHolder shows them
 * in a list row as a single stacked horizontal bar with summary and heart-rate texts. The holder
 * relies on call order: setView builds the chart and formatter, bindDetails picks the icon, then
 * bindEntries fills the bar and texts.
 */
package at.ac.valvorix.commons.measurement.measurementhelpers;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.bradatec.config.AppContext;
import app.nomenclature.Dimension;
import app.nomenclature.ObservationCode;
import app.nomenclature.VendorAttribute;
import app.nomenclature.VendorDimension;
import app.nomenclature.VendorSpecProfile;
import app.sync.model.SyncContract.SourceType;

import at.ac.valvorix.commons.droid.util.Iso8601Utils;
import at.ac.valvorix.commons.droid.util.IdGenerator;
import at.ac.valvorix.commons.measurement.Measurement;
import at.ac.valvorix.diabcare.gui.ObservationLogFragmentActivity;
import at.ac.valvorix.herzmobil2.R;

import com.github.mikephil.charting.charts.HorizontalBarChart;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

import com.draratro.nfc.NfcDevice;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static java.util.concurrent.TimeUnit.MINUTES;
import static java.util.concurrent.TimeUnit.SECONDS;

/**
 * Measurement helper for activity summaries.
 */
public class MdcDevSpecProfileVndAitActivitySummary extends MeasurementHelper {
    private final static Logger LOG = LoggerFactory.getLogger(MdcDevSpecProfileVndAitActivitySummary.class);

    public final static String MSMT_TYPE = VendorSpecProfile.MDC_DEV_SPEC_PROFILE_VND_AIT_ACTIVITY_SUMMARY.name();

    /**
     * Activity durations arrive in seconds. Any of them, and restingHR, may be null, and a null
     * reading is left out of the bundle, while the timestamp is always recorded as an RFC 3339
     * time observation.
     */
    public static Measurement createFromValues(NfcDevice mNfcManager, Date timestamp, Long activeSedentary,
                                               Long activeLightly, Long activeFairly, Long activeVery,  Integer restingHR) {
        ObservationBundles bundles = new ObservationBundles();
        int device = getDeviceId(mNfcManager);
        bundles.put(ObservationCode.MDC_ATTR_TIME_ABS.name(),
                Iso8601Utils.getInstance().formatDate(timestamp),
                VendorDimension.MDC_DIM_VND_AIT_RFC3339.toString(),
                SourceType.NFC.name(),
                device);
        // convert to minutes
        if (activeSedentary != null) {
            // MINUTES.convert truncates toward zero, so 119 seconds becomes 1 minute and 59
            // seconds becomes 0.
            bundles.put(VendorAttribute.MDC_VND_AIT_ACTIVITY_ACTIVE_SEDENTARY.name(),
                    Long.toString(MINUTES.convert(activeSedentary, SECONDS)),
                    Dimension.MDC_DIM_MIN.toString(),
                    SourceType.NFC.name(),
                    device);
        }
        if (activeLightly != null) {
            bundles.put(VendorAttribute.MDC_VND_AIT_ACTIVITY_ACTIVE_LIGHTLY.name(),
                    Long.toString(MINUTES.convert(activeLightly, SECONDS)),
                    Dimension.MDC_DIM_MIN.toString(),
                    SourceType.NFC.name(),
                    device);
        }
        if (activeFairly != null) {
            bundles.put(VendorAttribute.MDC_VND_AIT_ACTIVITY_ACTIVE_FAIRLY.name(),
                    Long.toString(MINUTES.convert(activeFairly, SECONDS)),
                    Dimension.MDC_DIM_MIN.toString(),
                    SourceType.NFC.name(),
                    device);
        }
        if (activeVery != null) {
            bundles.put(VendorAttribute.MDC_VND_AIT_ACTIVITY_ACTIVE_VERY.name(),
                    Long.toString(MINUTES.convert(activeVery, SECONDS)),
                    Dimension.MDC_DIM_MIN.toString(),
                    SourceType.NFC.name(),
                    device);
        }
        // Resting heart rate is stored as given, in beats per minute, with no conversion.
        if (restingHR != null) {
            bundles.put(VendorAttribute.MDC_VND_AIT_ACTIVITY_HEARTRATE_RESTING.name(),
                    Integer.toString(restingHR),
                    Dimension.MDC_DIM_BEAT_PER_MIN.toString(),
                    SourceType.NFC.name(),
                    device);
        }
        // Rejects input whose stored readings allCodesZero reports as all zero.
        if(bundles.allCodesZero()) {
            throw new IllegalArgumentException("Cannot create an activity summary with only 0 values");
        }


        // The id is digested from the device id, the time and the five readings, in this fixed
        // order. Readings left out of the bundle are still looked up here by their codes, so every
        // call passes the same number of arguments.
        Measurement msmt = Measurement.create(
                IdGenerator.digest(
                        mNfcManager.getDeviceId(),
                        bundles.values.getString(ObservationCode.MDC_ATTR_TIME_ABS.name()),
                        bundles.values.getString(VendorAttribute.MDC_VND_AIT_ACTIVITY_ACTIVE_SEDENTARY.name()),
                        bundles.values.getString(VendorAttribute.MDC_VND_AIT_ACTIVITY_ACTIVE_LIGHTLY.name()),
                        bundles.values.getString(VendorAttribute.MDC_VND_AIT_ACTIVITY_ACTIVE_FAIRLY.name()),
                        bundles.values.getString(VendorAttribute.MDC_VND_AIT_ACTIVITY_ACTIVE_VERY.name()),
                        bundles.values.getString(VendorAttribute.MDC_VND_AIT_ACTIVITY_HEARTRATE_RESTING.name())),
                bundles.values,
                bundles.summaries,
                bundles.units,
                bundles.codes,
                MSMT_TYPE);
        LOG.debug("Measurement: " + msmt);
        return msmt;
    }

    @Override
    public MeasurementLogData getMeasurementLogData(Map<String, Observation> obsMap) {
        // Each reading is looked up by its vendor code, and a missing one appears as "?" in the
        // message.
        Observation obsVeryActive = obsMap.get(VendorAttribute.MDC_VND_AIT_ACTIVITY_ACTIVE_VERY.name());
        Observation obsFairlyActive = obsMap.get(VendorAttribute.MDC_VND_AIT_ACTIVITY_ACTIVE_FAIRLY.name());
        Observation obsLightlyActive = obsMap.get(VendorAttribute.MDC_VND_AIT_ACTIVITY_ACTIVE_LIGHTLY.name());
        Observation obsSedentaryActive = obsMap.get(VendorAttribute.MDC_VND_AIT_ACTIVITY_ACTIVE_SEDENTARY.name());
        Observation obsRestingHR = obsMap.get(VendorAttribute.MDC_VND_AIT_ACTIVITY_HEARTRATE_RESTING.name());
        // The string resource receives, in order, the short-format date, then very, fairly,
        // lightly and sedentary minutes, then resting heart rate; this is the reverse of the
        // chart's stack order. The time observation must be present, because its value is read
        // directly.
        String msg = AppContext.getContext().getResources().getString(R.string.obs_log_mdc_dev_spec_profile_vnd_ait_activity_summary,
                SimpleDateFormat.getDateInstance(SimpleDateFormat.SHORT).format(Iso8601Utils.getInstance().parseDate(obsMap.get(ObservationCode.MDC_ATTR_TIME_ABS.name()).value)),
                obsVeryActive != null ? obsVeryActive.value : "?",
                obsFairlyActive != null ? obsFairlyActive.value : "?",
                obsLightlyActive != null ? obsLightlyActive.value : "?",
                obsSedentaryActive != null ? obsSedentaryActive.value : "?",
                obsRestingHR != null ? obsRestingHR.value : "?");
        return new MeasurementLogData(MSMT_TYPE, msg);
    }

    @Override
    public ViewHolder getViewHolder() {
        return new ActivityViewHolder();
    }

    /**
     * Holds the views of one log row. The fields are filled by setView, so setView must run before
     * any bind or set method.
     */
    public static class ActivityViewHolder implements ViewHolder {
        Context context;
        TextView dateTimeText;
        TextView summaryText;
        TextView heartRateText;
        ImageView icon;
        HorizontalBarChart chart;
        /**
         * Set by bindDetails and only applied to the icon view in bindEntries.
         */
        private Drawable typeDrawable;
        ImageView syncIcon;
        private MeasurementHelper.ShortValueFormatter formatter;
        ObservationLogFragmentActivity.LogTitle logItem;

        /**
         * Builds one data set holding a single stacked entry at x = 0. The four values are
         * placeholders that bindEntries replaces. Their order (sedentary, light, fairly, very)
         * must match the stack labels, the colours and the array written in bindEntries.
         */
        private List<IBarDataSet> createDataSets() {
            List<IBarDataSet> sets = new ArrayList<>();
            ArrayList<BarEntry> vals = new ArrayList<>();
            vals.add(new BarEntry(0, new float[]{1000.0f,  0.0f, 0.0f, 0.0f}));
            BarDataSet set = new BarDataSet(vals, context.getString(R.string.mdc_vnd_ait_activity_active));
            set.setStackLabels(new String[]{
                    context.getString(R.string.mdc_vnd_ait_activity_active_sedentary),
                    context.getString(R.string.mdc_vnd_ait_activity_active_light),
                    context.getString(R.string.mdc_vnd_ait_activity_active_fairly),
                    context.getString(R.string.mdc_vnd_ait_activity_active_very)});
            set.setColors(context.getResources().getColor(R.color.mdc_vnd_ait_activity_active_sedentary),
                    context.getResources().getColor(R.color.mdc_vnd_ait_activity_active_light),
                    context.getResources().getColor(R.color.mdc_vnd_ait_activity_active_fairly),
                    context.getResources().getColor(R.color.mdc_vnd_ait_activity_active_very));
            sets.add(set);
            return sets;
        }

        @Override
        public void setView(View view) {
            context = view.getContext();
            dateTimeText = (TextView) view.findViewById(R.id.obs_log_date_time);
            syncIcon = (ImageView) view.findViewById(R.id.obs_log_sync);
            chart = (HorizontalBarChart) view.findViewById(R.id.obs_log_chart);
            icon = (ImageView) view.findViewById(R.id.obs_log_icon);
            heartRateText = (TextView) view.findViewById(R.id.obs_log_heart_rate);
            summaryText = (TextView) view.findViewById(R.id.obs_log_text_summary);
            // chart configuration
            chart.setHardwareAccelerationEnabled(true);
            // Kept in a field because bindEntries reuses it to format the summary text.
            formatter = new MeasurementHelper.ShortValueFormatter();
            BarData data = new BarData(createDataSets());
            data.setValueFormatter(formatter);
            data.setBarWidth(4f);
            data.setValueTextSize(5f);
            data.setValueTypeface(Typeface.SANS_SERIF);
            chart.setData(data);
            chart.animateXY(500, 500);
            chart.setDrawBarShadow(false);
            chart.setDrawValueAboveBar(false);
            Description description = chart.getDescription();
            description.setEnabled(false);
            chart.setFitBars(true);
            chart.setPinchZoom(false);
            chart.setHighlightPerTapEnabled(false);
            chart.setHighlightPerDragEnabled(false);
            chart.setDrawGridBackground(false);
            // With a maximum of 0, MPAndroidChart draws no value labels on the bar, because even
            // its one entry exceeds that limit.
            chart.setMaxVisibleValueCount(0);

            // In a horizontal bar chart the x axis runs vertically. Its labels are off because the
            // chart holds a single bar.
            XAxis xAxisLeft = chart.getXAxis();
            xAxisLeft.setPosition(XAxis.XAxisPosition.BOTTOM_INSIDE);
            xAxisLeft.setTypeface(Typeface.SANS_SERIF);
            xAxisLeft.setTextSize(1f);
            xAxisLeft.setDrawAxisLine(true);
            xAxisLeft.setDrawGridLines(false);
            xAxisLeft.setEnabled(true);
            xAxisLeft.setDrawAxisLine(true);
            xAxisLeft.setDrawLabels(false);
            xAxisLeft.setGranularity(1f);
            xAxisLeft.setCenterAxisLabels(true);
            xAxisLeft.setSpaceMax(1f); // add extra space on max

            // In a horizontal bar chart the left y axis lies along the top. It is hidden but still
            // starts at 0, with 10 percent headroom, so the bar's scale stays consistent.
            YAxis yAxisTop = chart.getAxisLeft();
            yAxisTop.setEnabled(false);
            yAxisTop.setAxisMinimum(0);
            yAxisTop.setSpaceTop(10f);

            // The right y axis lies along the bottom and is the visible value scale, also starting
            // at 0.
            YAxis yAxis = chart.getAxis(YAxis.AxisDependency.RIGHT);
            yAxis.setEnabled(true);
            yAxis.setAxisMinimum(0);
            yAxis.setSpaceTop(10f);

            // Places the legend of the four stack labels above the chart, outside the drawing
            // area.
            Legend l = chart.getLegend();
            l.setVerticalAlignment(Legend.LegendVerticalAlignment.TOP);
            l.setHorizontalAlignment(Legend.LegendHorizontalAlignment.LEFT);
            l.setOrientation(Legend.LegendOrientation.HORIZONTAL);
            l.setTextSize(8);
            l.setDrawInside(false);

        }

        @Override
        public void bindDetails(ObservationLogFragmentActivity.LogEntries curData, Map<String, Observation> obsMap) {
            // Only chooses the icon for the measurement type; bindEntries later puts it on the
            // view. If this is not called first, the row shows the previous drawable or none.
            typeDrawable = MeasurementHelper.getTypeDrawable(curData.getMsmtType());

        }

        @Override
        public void setIconRes(int resId) {
            // Despite its name, resId is a visibility constant such as View.VISIBLE, applied to
            // the icon, chart and summary. The heart-rate text changes visibility only when it
            // holds text, so an empty one keeps whatever visibility it had.
            icon.setVisibility(resId);
            chart.setVisibility(resId);
            summaryText.setVisibility(resId);
            if(!TextUtils.isEmpty(heartRateText.getText())) {
                heartRateText.setVisibility(resId);
            }
        }


        @Override
        public ObservationLogFragmentActivity.LogTitle getTitle() {
            return logItem;
        }

        @Override
        public void setTitle(ObservationLogFragmentActivity.LogTitle title) {
            this.logItem = title;
        }


        @Override
        public void setIcon(Drawable drawable) {
            syncIcon.setImageDrawable(drawable);
        }

        @Override
        public void setSummary(String summary) {
            // The supplied summary string is shown in the date/time text view.
            dateTimeText.setText(summary);
        }


        @Override
        public void bindEntries(ObservationLogFragmentActivity.LogEntries curData, Map<String, Observation> obsMap) {
            BarData data = (BarData) chart.getData();
            Observation obsVeryActive = obsMap.get(VendorAttribute.MDC_VND_AIT_ACTIVITY_ACTIVE_VERY.name());
            Observation obsFairlyActive = obsMap.get(VendorAttribute.MDC_VND_AIT_ACTIVITY_ACTIVE_FAIRLY.name());
            Observation obsLightlyActive = obsMap.get(VendorAttribute.MDC_VND_AIT_ACTIVITY_ACTIVE_LIGHTLY.name());
            Observation obsSedentaryActive = obsMap.get(VendorAttribute.MDC_VND_AIT_ACTIVITY_ACTIVE_SEDENTARY.name());

            // The bar has exactly one entry, created in createDataSets. Its stack values are
            // overwritten here instead of new data being built.
            BarEntry barEntry = ((BarData) chart.getData()).getDataSetByIndex(0).getEntryForIndex(0);
            // Missing readings become 0, and present ones are parsed with Float.valueOf, which
            // throws NumberFormatException on non-numeric text. For example, sedentary "600",
            // light "120" and no fairly or very reading give {600, 120, 0, 0}.
            barEntry.setVals(new float[]{
                    obsSedentaryActive != null ? Float.valueOf(obsSedentaryActive.value) : 0,
                    obsLightlyActive != null ? Float.valueOf(obsLightlyActive.value) : 0,
                    obsFairlyActive != null ? Float.valueOf(obsFairlyActive.value) : 0,
                    obsVeryActive != null ? Float.valueOf(obsVeryActive.value) : 0
            });
            // Recalculates the data's minimum and maximum for the new values before the chart is
            // told to redraw.
            data.notifyDataChanged();

            Observation obsRestingHR = obsMap.get(VendorAttribute.MDC_VND_AIT_ACTIVITY_HEARTRATE_RESTING.name());
            // The text is empty when there is no resting heart rate, and setIconRes then leaves
            // the view's visibility as it was.
            heartRateText.setText(obsRestingHR != null ? context.getString(R.string.mdc_vnd_ait_activity_heartrate_resting,
                    obsRestingHR.value,
                    Dimension.valueOf(obsRestingHR.unit).getLabel()) : "");
            // The summary reads the values back from the entry, so it shows the same numbers as
            // the bar, including 0 for missing readings, formatted by the shared formatter.
            float[] vals = ((BarData) chart.getData()).getDataSetByIndex(0).getEntryForIndex(0).getYVals();
            summaryText.setText(context.getString(R.string.mdc_vnd_ait_activity_summary,
                    formatter.getFormattedValue(vals[0], null, 0, null),
                    formatter.getFormattedValue(vals[1], null, 0, null),
                    formatter.getFormattedValue(vals[2], null, 0, null),
                    formatter.getFormattedValue(vals[3], null, 0, null)
                    ));
            icon.setImageDrawable(typeDrawable);
            // show all
            setIconRes(View.VISIBLE);
            // Makes the chart pick up the changed entry, and invalidate schedules a redraw with
            // the new stack.
            chart.notifyDataSetChanged();
            chart.invalidate();        }
    }
}
