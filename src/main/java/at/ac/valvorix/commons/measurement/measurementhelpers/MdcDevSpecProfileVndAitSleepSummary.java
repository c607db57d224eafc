/*
 * Builds a sleep-stage summary measurement from a Fitbit sleep JSON response and shows it in the
 * observation log as a horizontal bar chart. createFromFitbitResponse adds up wake, REM, light and
 * deep minutes over the qualifying sleep entries. It stores the four sums and a timestamp in
 * ObservationBundles and derives the measurement id from the device id, the timestamp and the
 * sums. getMeasurementLogData turns stored observations into a localized one-line text. The view
 * holder needs setView first, which creates the chart with four single-bar data sets in deep,
 * light, REM, wake order; bindEntries then overwrites those bars by index, so it depends on that
 * order.
 */
package at.ac.valvorix.commons.measurement.measurementhelpers;

import static app.nomenclature.VendorSpecProfile.MDC_DEV_SPEC_PROFILE_VND_AIT_SLEEP_SUMMARY;
import static app.nomenclature.Dimension.MDC_DIM_MIN;
import static app.nomenclature.ObservationCode.MDC_ATTR_TIME_ABS;
import static app.nomenclature.VendorDimension.MDC_DIM_VND_AIT_RFC3339;
import static app.nomenclature.VendorAttribute.MDC_VND_AIT_SLEEP_DEEP;
import static app.nomenclature.VendorAttribute.MDC_VND_AIT_SLEEP_LIGHT;
import static app.nomenclature.VendorAttribute.MDC_VND_AIT_SLEEP_REM;
import static app.nomenclature.VendorAttribute.MDC_VND_AIT_SLEEP_WAKE;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import at.ac.valvorix.commons.droid.util.Iso8601Utils;
import at.ac.valvorix.commons.droid.util.IdGenerator;
import at.ac.valvorix.commons.measurement.Measurement;
import at.ac.valvorix.diabcare.gui.ObservationLogFragmentActivity;
import at.ac.valvorix.herzmobil2.R;

import com.github.mikephil.charting.charts.HorizontalBarChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

import app.bradatec.config.AppContext;
import app.nomenclature.Dimension;
import app.sync.model.SyncContract.SourceType;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MdcDevSpecProfileVndAitSleepSummary extends MeasurementHelper {

    private static final Logger LOG = LoggerFactory.getLogger(MdcDevSpecProfileVndAitSleepSummary.class);

    public static final String MSMT_TYPE = MDC_DEV_SPEC_PROFILE_VND_AIT_SLEEP_SUMMARY.name();


    /**
     * Every observation is tagged with the NFC source type and the device's numeric id from
     * getDeviceId. Any missing JSON key, or four sums that are all zero, ends in an
     * IllegalArgumentException, so callers get either a complete summary or no measurement.
     */
    public static Measurement createFromFitbitResponse(com.draratro.nfc.NfcDevice device, JSONObject fitbitData, Calendar today) {
        ObservationBundles bundles = new ObservationBundles();

        int observationSource = getDeviceId(device);

        // The timestamp comes from getLatestTimestamp(today) and is stored as an ISO 8601 string
        // from Iso8601Utils, under the RFC 3339 vendor dimension.
        bundles.put(MDC_ATTR_TIME_ABS.name(),
                Iso8601Utils.getInstance().formatDate(getLatestTimestamp(today)),
                MDC_DIM_VND_AIT_RFC3339.toString(),
                SourceType.NFC.name(), observationSource);

        // The sums start at 0, so an empty "sleep" array or an array with no qualifying entry
        // leaves all four at 0 when they reach the all-zero guard below.
        int wakeMinutes = 0;
        int remMinutes = 0;
        int lightMinutes = 0;
        int deepMinutes = 0;

        try {
            JSONArray sleepArray = fitbitData.getJSONArray("sleep");
            // only main sleep entries with stage data are summed up
            for (int i = 0; i < sleepArray.length(); i++) {
                JSONObject sleepJSON = sleepArray.getJSONObject(i);
                // getBoolean and getString throw when "isMainSleep" or "type" is missing, even on
                // entries that would be skipped, which aborts the whole summary. Example: two main
                // "stages" entries with 30 and 20 deep minutes give deepMinutes = 50.
                if (!sleepJSON.getBoolean("isMainSleep") || !"stages".equalsIgnoreCase(sleepJSON.getString("type"))) {
                    LOG.debug("Ignoring non main sleep or none stage type for sleep summary");
                    continue;
                }
                // levels.summary must hold wake, rem, light and deep objects, each with an int
                // "minutes", or the JSONException below fires.
                JSONObject summary = sleepJSON.getJSONObject("levels").getJSONObject("summary");

                wakeMinutes += summary.getJSONObject("wake").getInt("minutes");
                remMinutes += summary.getJSONObject("rem").getInt("minutes");
                lightMinutes += summary.getJSONObject("light").getInt("minutes");
                deepMinutes += summary.getJSONObject("deep").getInt("minutes");
            }
        } catch (JSONException e) {
            LOG.error("No sleep stages in summary in fitbit data: " + e);
            // The JSONException is kept as the cause, so callers see which key was missing.
            throw new IllegalArgumentException("No sleep stages in sleep summary found", e);
        }

        // Sums are stored as decimal strings in minutes; bindEntries later parses them back with
        // Float.valueOf.
        bundles.put(MDC_VND_AIT_SLEEP_DEEP.name(),
                Integer.toString(deepMinutes),
                MDC_DIM_MIN.toString(),
                SourceType.NFC.name(), observationSource);
        bundles.put(MDC_VND_AIT_SLEEP_LIGHT.name(),
                Integer.toString(lightMinutes),
                MDC_DIM_MIN.toString(),
                SourceType.NFC.name(), observationSource);
        bundles.put(MDC_VND_AIT_SLEEP_REM.name(),
                Integer.toString(remMinutes),
                MDC_DIM_MIN.toString(),
                SourceType.NFC.name(), observationSource);
        bundles.put(MDC_VND_AIT_SLEEP_WAKE.name(),
                Integer.toString(wakeMinutes),
                MDC_DIM_MIN.toString(),
                SourceType.NFC.name(), observationSource);

        // Refuses to build a measurement that would contain only zero values.
        if (bundles.allCodesZero()) {
           throw new IllegalArgumentException("Cannot create a sleep summary with only 0 values");
        }

        // The id is derived only from the device id, the timestamp and the four sums, in this
        // fixed order. Importing the same day with the same values again therefore feeds identical
        // input to IdGenerator.digest.
        Measurement result = Measurement.create(
                IdGenerator.digest(device.getDeviceId(), bundles.values.getString(MDC_ATTR_TIME_ABS.name()),
                        bundles.values.getString(MDC_VND_AIT_SLEEP_DEEP.name()), bundles.values.getString(MDC_VND_AIT_SLEEP_LIGHT.name()),
                        bundles.values.getString(MDC_VND_AIT_SLEEP_REM.name()), bundles.values.getString(MDC_VND_AIT_SLEEP_WAKE.name())),
                bundles.values, bundles.summaries, bundles.units, bundles.codes, MSMT_TYPE);
        LOG.debug("Measurement: " + result);
        return result;
    }

    /**
     * The timestamp and all four stage observations must be present, because each get(...) is
     * dereferenced directly. The format arguments run date, light, deep, wake, REM, each value
     * followed by its localized unit, and the string resource's placeholders must match that
     * order. Dimension.valueOf throws IllegalArgumentException if a stored unit is not a Dimension
     * constant name.
     */
    @Override
    public MeasurementLogData getMeasurementLogData(Map<String, Observation> observations) {

        Date date = Iso8601Utils.getInstance().parseDate(observations.get(MDC_ATTR_TIME_ABS.name()).value);
        // Only the date is shown, in the device locale's short style; the time of day is dropped.
        String dateFormatter = SimpleDateFormat.getDateInstance(SimpleDateFormat.SHORT).format(date);

        Context ctx = AppContext.getContext();
        return new MeasurementLogData(MSMT_TYPE,
                ctx.getResources().getString(R.string.obs_log_mdc_dev_spec_profile_vnd_ait_sleep_summary,
                        dateFormatter,
                        observations.get(MDC_VND_AIT_SLEEP_LIGHT.name()).value, getLocalized(Dimension.valueOf(observations.get(MDC_VND_AIT_SLEEP_LIGHT.name()).unit)),
                        observations.get(MDC_VND_AIT_SLEEP_DEEP.name()).value, getLocalized(Dimension.valueOf(observations.get(MDC_VND_AIT_SLEEP_DEEP.name()).unit)),
                        observations.get(MDC_VND_AIT_SLEEP_WAKE.name()).value, getLocalized(Dimension.valueOf(observations.get(MDC_VND_AIT_SLEEP_WAKE.name()).unit)),
                        observations.get(MDC_VND_AIT_SLEEP_REM.name()).value, getLocalized(Dimension.valueOf(observations.get(MDC_VND_AIT_SLEEP_REM.name()).unit))
                ));
    }

    @Override
    public ViewHolder getViewHolder() {
        return new SleepSummaryViewHolder();
    }

    /**
     * The view fields are filled in setView. typeDrawable is set in bindDetails and shown in
     * bindEntries.
     */
    public static class SleepSummaryViewHolder implements ViewHolder {

        ObservationLogFragmentActivity.LogTitle logEntry;
        TextView dateTimeView;
        ImageView syncView;
        HorizontalBarChart chart;
        ImageView iconView;
        private Context context;
        private Drawable typeDrawable;

        /**
         * Builds four data sets with one bar each, at x = 0, 5, 10 and 15. Index 0 is deep, 1
         * light, 2 REM and 3 wake, which are the indices bindEntries writes to. The starting
         * heights are placeholders that bindEntries replaces. Colors and legend labels come from
         * resources, so the legend is the only place the stages are named.
         */
        private List<IBarDataSet> createDataSets() {
            List<IBarDataSet> dataSets = new ArrayList<>();

            ArrayList<BarEntry> deepBar = new ArrayList<>();
            deepBar.add(new BarEntry(0, 400));

            ArrayList<BarEntry> lightBar = new ArrayList<>();
            lightBar.add(new BarEntry(5, 0));

            ArrayList<BarEntry> remBar = new ArrayList<>();
            remBar.add(new BarEntry(10, 0));

            ArrayList<BarEntry> wakeBar = new ArrayList<>();
            wakeBar.add(new BarEntry(15, 0));

            BarDataSet deepBarDataSet = new BarDataSet(deepBar, context.getString(R.string.mdc_vnd_ait_sleep_deep));
            deepBarDataSet.setColors(new int[]{context.getResources().getColor(R.color.mdc_vnd_ait_sleep_deep)});
            BarDataSet lighBarDataSet = new BarDataSet(lightBar, context.getString(R.string.mdc_vnd_ait_sleep_light));
            lighBarDataSet.setColors(new int[]{context.getResources().getColor(R.color.mdc_vnd_ait_sleep_light)});
            BarDataSet remBarDataSet = new BarDataSet(remBar, context.getString(R.string.mdc_vnd_ait_sleep_rem));
            remBarDataSet.setColors(new int[]{context.getResources().getColor(R.color.mdc_vnd_ait_sleep_rem)});
            BarDataSet wakeBarDataSet = new BarDataSet(wakeBar, context.getString(R.string.mdc_vnd_ait_sleep_wake));
            wakeBarDataSet.setColor(context.getResources().getColor(R.color.mdc_vnd_ait_sleep_wake));

            dataSets.add(deepBarDataSet);
            dataSets.add(lighBarDataSet);
            dataSets.add(remBarDataSet);
            dataSets.add(wakeBarDataSet);

            return dataSets;
        }

        /**
         * Must run before bindEntries, which casts chart.getData() and changes its entries.
         */
        @Override
        public void setView(View view) {
            dateTimeView = view.findViewById(R.id.obs_log_date_time);
            syncView = view.findViewById(R.id.obs_log_sync);
            chart = view.findViewById(R.id.obs_log_chart);
            iconView = view.findViewById(R.id.obs_log_icon);

            chart.setHardwareAccelerationEnabled(true);
            // context must be assigned before createDataSets is called below, because it reads
            // string and color resources through it.
            context = view.getContext();

            BarData data = new BarData(createDataSets());
            data.setValueFormatter(new ShortValueFormatter());
            // A bar width of 4 on x positions 5 apart leaves a gap of 1 between neighbouring bars.
            data.setBarWidth(4f);
            data.setValueTextSize(5f);
            data.setValueTypeface(Typeface.SANS_SERIF);
            chart.setData(data);
            chart.animateXY(500, 500);
            chart.setDrawBarShadow(false);
            chart.setDrawValueAboveBar(true);
            chart.getDescription().setEnabled(false);
            chart.setFitBars(true);
            chart.setPinchZoom(false);
            chart.setHighlightPerTapEnabled(false);
            chart.setHighlightPerDragEnabled(false);
            chart.setDrawGridBackground(false);
            chart.setMaxVisibleValueCount(10);

            // X-axis labels are off, so the bars are told apart only by their colors and the
            // legend.
            XAxis x = chart.getXAxis();
            x.setPosition(XAxis.XAxisPosition.BOTTOM_INSIDE);
            x.setTypeface(Typeface.SANS_SERIF);
            x.setTextSize(1f);
            x.setDrawAxisLine(true);
            x.setDrawGridLines(false);
            x.setEnabled(true);
            x.setDrawAxisLine(true);
            x.setDrawLabels(false);
            x.setGranularity(1f);
            x.setCenterAxisLabels(true);
            x.setSpaceMax(1f);

            // Both y axes start at 0 so bar lengths stay proportional to minutes. Only the right
            // axis is drawn.
            YAxis leftAxis = chart.getAxisLeft();
            leftAxis.setEnabled(false);
            leftAxis.setAxisMinimum(0f);

            YAxis y = chart.getAxis(YAxis.AxisDependency.RIGHT);
            y.setEnabled(true);
            y.setAxisMinimum(0f);

            // The legend sits outside the chart at the top left, in one horizontal row.
            Legend legend = chart.getLegend();
            legend.setVerticalAlignment(Legend.LegendVerticalAlignment.TOP);
            legend.setHorizontalAlignment(Legend.LegendHorizontalAlignment.LEFT);
            legend.setOrientation(Legend.LegendOrientation.HORIZONTAL);
            legend.setTextSize(8f);
            legend.setDrawInside(false);
        }

        /**
         * Only caches the drawable for the measurement type; bindEntries applies it. If
         * bindDetails has not run, the icon stays unset, or keeps a previous bind's drawable.
         */
        @Override
        public void bindDetails(ObservationLogFragmentActivity.LogEntries entries, Map<String, Observation> observations) {
            typeDrawable = getTypeDrawable(entries.getMsmtType());
        }

        /**
         * Sets the icon's visibility and the chart's visibility together.
         */
        @Override
        public void setIconRes(int visibility) {
            iconView.setVisibility(visibility);
            chart.setVisibility(visibility);
        }

        @Override
        public ObservationLogFragmentActivity.LogTitle getTitle() {
            return logEntry;
        }

        @Override
        public void setTitle(ObservationLogFragmentActivity.LogTitle uniqueSpec) {
            this.logEntry = uniqueSpec;
        }

        /**
         * The given drawable goes to syncView, not iconView.
         */
        @Override
        public void setIcon(Drawable drawable) {
            syncView.setImageDrawable(drawable);
        }

        /**
         * The summary text is shown in the date/time view.
         */
        @Override
        public void setSummary(String summary) {
            dateTimeView.setText(summary);
        }

        /**
         * Writes each stage value into the single entry of its data set. Example: a DEEP value of
         * "95" sets bar 0 to 95.0. A missing observation throws NullPointerException, and a
         * non-numeric value throws NumberFormatException from Float.valueOf.
         */
        @Override
        public void bindEntries(ObservationLogFragmentActivity.LogEntries measurementEntries, Map<String, Observation> observations) {

            BarData data = (BarData) chart.getData();

            ((IBarDataSet) data.getDataSetByIndex(0)).getEntryForIndex(0).setY(Float.valueOf(observations.get(MDC_VND_AIT_SLEEP_DEEP.name()).getValue()));
            ((IBarDataSet) data.getDataSetByIndex(1)).getEntryForIndex(0).setY(Float.valueOf(observations.get(MDC_VND_AIT_SLEEP_LIGHT.name()).getValue()));
            ((IBarDataSet) data.getDataSetByIndex(2)).getEntryForIndex(0).setY(Float.valueOf(observations.get(MDC_VND_AIT_SLEEP_REM.name()).getValue()));
            ((IBarDataSet) data.getDataSetByIndex(3)).getEntryForIndex(0).setY(Float.valueOf(observations.get(MDC_VND_AIT_SLEEP_WAKE.name()).getValue()));

            // The data's bounds are recomputed first, then the chart's axes via
            // notifyDataSetChanged, then the view is redrawn. Without these calls the axis range
            // would stay sized to the old values.
            data.notifyDataChanged();
            iconView.setImageDrawable(typeDrawable);
            setIconRes(View.VISIBLE);
            chart.notifyDataSetChanged();
            chart.invalidate();
        }
    }
}
