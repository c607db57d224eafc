/*
 * Turns heart rate zone data into a Measurement and shows it in the observation log. Values arrive
 * either through the deprecated JSON parser or through Builder. Both fill an ObservationBundles
 * under codes made of a zone prefix plus one of four suffixes, reject an all-zero set, and digest
 * an id from device, time and each zone's duration and energy. getMeasurementLogData formats the
 * stored observations into one localized text line, while HeartRateViewHolder draws the four zone
 * durations as one stacked horizontal bar. The holder needs setView before any bind call, and
 * bindDetails before bindEntries so the type icon is ready.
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
import app.sync.model.SyncContract;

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

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MdcDevSpecProfileVndAitHeartRateSummary extends MeasurementHelper {
    public static final String MSMT_TYPE = VendorSpecProfile.MDC_DEV_SPEC_PROFILE_VND_AIT_HEART_RATE_SUMMARY.name();
    /**
     * Suffixes appended to a zone prefix to form the four attribute codes of a zone; the chained
     * replace in the JSON parser relies on each appearing only at the end of a code.
     */
    private static final String DURATION = "_DURATION";
    private static final String ENERGY = "_ENERGY";
    private static final String MAX = "_MAX";
    private static final String MIN = "_MIN";
    private static final Logger LOG = LoggerFactory.getLogger(MdcDevSpecProfileVndAitHeartRateSummary.class);
    /**
     * Built once at class load, mapping zone display names to the DURATION code of that zone;
     * German and English names map to the same four codes, so a summary in either language
     * resolves, and a name not in the map gives null.
     */
    private static final Map<String, String> ZONE_DURATION_MAPPING = initZoneMappings();

    /**
     * Parses a summary whose heartRateZones array holds objects with name, minutes, caloriesOut,
     * min and max, stamped with the result of getLatestTimestamp for the given time. A missing
     * array raises IllegalArgumentException; an unknown zone name or an unreadable zone object is
     * logged and skipped, and each of the four fields is tried on its own, so one absent field
     * does not drop the others.
     */
    @Deprecated
    public static Measurement createFromFitbitSummary(com.draratro.nfc.NfcDevice device, JSONObject summary, Calendar timestamp) {
        ObservationBundles vals = new ObservationBundles();
        final int deviceId = MeasurementHelper.getDeviceId(device);
        try {
            JSONArray zones = summary.getJSONArray("heartRateZones");
            // The timestamp is stored first under its own code with the RFC 3339 dimension; the id
            // digest and the log formatting both read it back.
            vals.put(ObservationCode.MDC_ATTR_TIME_ABS.name(),
                    Iso8601Utils.getInstance().formatDate(MeasurementHelper.getLatestTimestamp(timestamp)),
                    VendorDimension.MDC_DIM_VND_AIT_RFC3339.toString(),
                    SyncContract.SourceType.NFC.name(), deviceId);
            for (int i = 0; i < zones.length(); i++) {
                try {
                    JSONObject zone = zones.getJSONObject(i);
                    // Only the duration code is looked up; the energy, min and max codes are
                    // derived from it below.
                    String code = ZONE_DURATION_MAPPING.get(zone.getString("name"));
                    if (!TextUtils.isEmpty(code)) {
                        LOG.debug("xtracting: " + code);
                    } else {
                        LOG.error("Ignoring undefined heart rate zone: " + zone.getString("name"));
                        continue;
                    }

                    try {
                        vals.put(code, Integer.toString(zone.getInt("minutes")), Dimension.MDC_DIM_MIN.toString(), SyncContract.SourceType.NFC.name(), deviceId);
                    } catch (JSONException je) {
                        LOG.error("Couldn't xtract " + code + " from fitbit activity summary: " + je);
                    }
                    // One code walks through all four suffixes, so each replace must target the
                    // suffix set by the step before: ..._PEAK_DURATION becomes ..._PEAK_ENERGY,
                    // then ..._PEAK_MIN, then ..._PEAK_MAX. Reordering these steps leaves a later
                    // replace with nothing to match, and the value would be stored under the
                    // previous code.
                    code = code.replace(DURATION, ENERGY);
                    try {
                        vals.put(code, Integer.toString(zone.getInt("caloriesOut")), Dimension.MDC_DIM_X_CAL.toString(), SyncContract.SourceType.NFC.name(), deviceId);
                    } catch (JSONException je) {
                        LOG.error("Couldn't xtract " + code + " from fitbit activity summary: " + je);
                    }
                    code = code.replace(ENERGY, MIN);
                    try {
                        vals.put(code, Integer.toString(zone.getInt("min")), Dimension.MDC_DIM_BEAT_PER_MIN.toString(), SyncContract.SourceType.NFC.name(), deviceId);
                    } catch (JSONException je) {
                        LOG.error("Couldn't xtract " + code + " from fitbit activity summary: " + je);
                    }
                    code = code.replace(MIN, MAX);
                    try {
                        vals.put(code, Integer.toString(zone.getInt("max")), Dimension.MDC_DIM_BEAT_PER_MIN.toString(), SyncContract.SourceType.NFC.name(), deviceId);
                    } catch (JSONException je) {
                        LOG.error("Couldn't xtract " + code + " from fitbit activity summary: " + je);
                    }
                } catch (JSONException ze) {
                    LOG.error("Couldn't xtract heart rate zone number " + i + ": " + ze);
                }
            }
        } catch (JSONException je) {
            // Only a missing or non-array heartRateZones lands here, because errors inside a
            // single zone are caught within the loop.
            LOG.error("No heart rate zones found in activity summary");
            throw new IllegalArgumentException("No heart rate zones found in activity summary: " + je);
        }
        // Rejects the summary when the collected values are all zero, even if every field parsed.
        if (vals.allCodesZero()) {
            throw new IllegalArgumentException("Cannot create a heart rate summary with only 0 values");
        }
        // The id digest covers device id, timestamp and the duration and energy of each zone in
        // OOR, fat burn, cardio, peak order; min and max heart rates do not enter it.
        Measurement m = Measurement.create(
                IdGenerator.digest(device.getDeviceId(),
                        vals.values.getString(ObservationCode.MDC_ATTR_TIME_ABS.name()),
                        vals.values.getString(VendorAttribute.MDC_VND_AIT_HEART_RATE_ZONE_OOR_DURATION.name()), vals.values.getString(VendorAttribute.MDC_VND_AIT_HEART_RATE_ZONE_OOR_ENERGY.name()),
                        vals.values.getString(VendorAttribute.MDC_VND_AIT_HEART_RATE_ZONE_FATBURN_DURATION.name()), vals.values.getString(VendorAttribute.MDC_VND_AIT_HEART_RATE_ZONE_FATBURN_ENERGY.name()),
                        vals.values.getString(VendorAttribute.MDC_VND_AIT_HEART_RATE_ZONE_CARDIO_DURATION.name()), vals.values.getString(VendorAttribute.MDC_VND_AIT_HEART_RATE_ZONE_CARDIO_ENERGY.name()),
                        vals.values.getString(VendorAttribute.MDC_VND_AIT_HEART_RATE_ZONE_PEAK_DURATION.name()), vals.values.getString(VendorAttribute.MDC_VND_AIT_HEART_RATE_ZONE_PEAK_ENERGY.name())),
                vals.values, vals.summaries, vals.units, vals.codes, MSMT_TYPE
        );
        LOG.debug("Measurement: " + m);
        return m;
    }

    /**
     * Eight names, two per zone, all pointing at DURATION codes.
     */
    private static Map<String, String> initZoneMappings() {
        Map<String, String> map = new HashMap<>();
        map.put("Außerhalb der Zone", VendorAttribute.MDC_VND_AIT_HEART_RATE_ZONE_OOR_DURATION.name());
        map.put("Fettverbrennung", VendorAttribute.MDC_VND_AIT_HEART_RATE_ZONE_FATBURN_DURATION.name());
        map.put("Kardio", VendorAttribute.MDC_VND_AIT_HEART_RATE_ZONE_CARDIO_DURATION.name());
        map.put("Höchstleistung", VendorAttribute.MDC_VND_AIT_HEART_RATE_ZONE_PEAK_DURATION.name());
        map.put("Out of Range", VendorAttribute.MDC_VND_AIT_HEART_RATE_ZONE_OOR_DURATION.name());
        map.put("Fat Burn", VendorAttribute.MDC_VND_AIT_HEART_RATE_ZONE_FATBURN_DURATION.name());
        map.put("Cardio", VendorAttribute.MDC_VND_AIT_HEART_RATE_ZONE_CARDIO_DURATION.name());
        map.put("Peak", VendorAttribute.MDC_VND_AIT_HEART_RATE_ZONE_PEAK_DURATION.name());
        return map;
    }

    /**
     * Builds the log line from up to sixteen zone observations plus the timestamp. The resource
     * string receives, for peak, cardio, fat burn and out-of-range in that order, the duration
     * value and its localized unit, the energy value and its localized unit, then min and max. Any
     * missing observation becomes an empty string, so its placeholder prints blank. The map must
     * hold the timestamp entry, as its value is read without a null check and printed in the
     * locale's short date format.
     */
    @Override
    public MeasurementHelper.MeasurementLogData getMeasurementLogData(Map<String, MeasurementHelper.Observation> valueMap) {
        Observation maxPeakMinutes = valueMap.get(VendorAttribute.MDC_VND_AIT_HEART_RATE_ZONE_PEAK_DURATION.name());
        Observation maxPeakCals = valueMap.get(VendorAttribute.MDC_VND_AIT_HEART_RATE_ZONE_PEAK_ENERGY.name());
        Observation maxPeakMin = valueMap.get(VendorAttribute.MDC_VND_AIT_HEART_RATE_ZONE_PEAK_MIN.name());
        Observation maxPeakMax = valueMap.get(VendorAttribute.MDC_VND_AIT_HEART_RATE_ZONE_PEAK_MAX.name());

        Observation maxCardioMinutes = valueMap.get(VendorAttribute.MDC_VND_AIT_HEART_RATE_ZONE_CARDIO_DURATION.name());
        Observation maxCardioCals = valueMap.get(VendorAttribute.MDC_VND_AIT_HEART_RATE_ZONE_CARDIO_ENERGY.name());
        Observation maxCardioMin = valueMap.get(VendorAttribute.MDC_VND_AIT_HEART_RATE_ZONE_CARDIO_MIN.name());
        Observation maxCardioMax = valueMap.get(VendorAttribute.MDC_VND_AIT_HEART_RATE_ZONE_CARDIO_MAX.name());

        Observation maxFatburnMinutes = valueMap.get(VendorAttribute.MDC_VND_AIT_HEART_RATE_ZONE_FATBURN_DURATION.name());
        Observation maxFatburnCals = valueMap.get(VendorAttribute.MDC_VND_AIT_HEART_RATE_ZONE_FATBURN_ENERGY.name());
        Observation maxFatburnMin = valueMap.get(VendorAttribute.MDC_VND_AIT_HEART_RATE_ZONE_FATBURN_MIN.name());
        Observation maxFatburnMax = valueMap.get(VendorAttribute.MDC_VND_AIT_HEART_RATE_ZONE_FATBURN_MAX.name());

        Observation maxOorMinutes = valueMap.get(VendorAttribute.MDC_VND_AIT_HEART_RATE_ZONE_OOR_DURATION.name());
        Observation maxOorCals = valueMap.get(VendorAttribute.MDC_VND_AIT_HEART_RATE_ZONE_OOR_ENERGY.name());
        Observation maxOorMin = valueMap.get(VendorAttribute.MDC_VND_AIT_HEART_RATE_ZONE_OOR_MIN.name());
        Observation maxOorMax = valueMap.get(VendorAttribute.MDC_VND_AIT_HEART_RATE_ZONE_OOR_MAX.name());

        final String type = MSMT_TYPE;
        // Each unit string is turned back into a Dimension by name, so a stored unit must match a
        // Dimension constant name or valueOf throws IllegalArgumentException.
        final String summary = AppContext.getContext().getResources().
                getString(R.string.obs_log_mdc_dev_spec_profile_vnd_ait_heart_rate_summary,
                        SimpleDateFormat.getDateInstance(DateFormat.SHORT).
                                format(Iso8601Utils.getInstance().parseDate(valueMap.get(ObservationCode.MDC_ATTR_TIME_ABS.name()).value)),
                        maxPeakMinutes == null ? "" : maxPeakMinutes.value, maxPeakMinutes == null ? "" : MeasurementHelper.getLocalized(Dimension.valueOf(maxPeakMinutes.unit)),
                        maxPeakCals == null ? "" : maxPeakCals.value, maxPeakCals == null ? "" : MeasurementHelper.getLocalized(Dimension.valueOf(maxPeakCals.unit)),
                        maxPeakMin == null ? "" : maxPeakMin.value, maxPeakMax == null ? "" : maxPeakMax.value,
                        maxCardioMinutes == null ? "" : maxCardioMinutes.value, maxCardioMinutes == null ? "" : MeasurementHelper.getLocalized(Dimension.valueOf(maxCardioMinutes.unit)),
                        maxCardioCals == null ? "" : maxCardioCals.value, maxCardioCals == null ? "" : MeasurementHelper.getLocalized(Dimension.valueOf(maxCardioCals.unit)),
                        maxCardioMin == null ? "" : maxCardioMin.value, maxCardioMax == null ? "" : maxCardioMax.value,
                        maxFatburnMinutes == null ? "" : maxFatburnMinutes.value, maxFatburnMinutes == null ? "" : MeasurementHelper.getLocalized(Dimension.valueOf(maxFatburnMinutes.unit)),
                        maxFatburnCals == null ? "" : maxFatburnCals.value, maxFatburnCals == null ? "" : MeasurementHelper.getLocalized(Dimension.valueOf(maxFatburnCals.unit)),
                        maxFatburnMin == null ? "" : maxFatburnMin.value, maxFatburnMax == null ? "" : maxFatburnMax.value,
                        maxOorMinutes == null ? "" : maxOorMinutes.value, maxOorMinutes == null ? "" : MeasurementHelper.getLocalized(Dimension.valueOf(maxOorMinutes.unit)),
                        maxOorCals == null ? "" : maxOorCals.value, maxOorCals == null ? "" : MeasurementHelper.getLocalized(Dimension.valueOf(maxOorCals.unit)),
                        maxOorMin == null ? "" : maxOorMin.value, maxOorMax == null ? "" : maxOorMax.value);
        return new MeasurementHelper.MeasurementLogData(type, summary);
    }

    @Override
    public MeasurementHelper.ViewHolder getViewHolder() {
        return new MdcDevSpecProfileVndAitHeartRateSummary.HeartRateViewHolder();
    }

    /**
     * Holds the views of one log row and a single-bar chart whose one stacked entry is reused and
     * overwritten on every bind.
     */
    public static class HeartRateViewHolder implements MeasurementHelper.ViewHolder {
        TextView summaryText;
        TextView dateText;
        ImageView icon;
        ImageView syncIcon;
        HorizontalBarChart chart;
        ObservationLogFragmentActivity.LogTitle logEntry;
        /**
         * Cached by bindDetails and put on the icon only in bindEntries.
         */
        private Drawable typeDrawable;
        private Context context;
        /**
         * Created in setView and shared by the chart's value labels and the summary text, so both
         * format numbers the same way.
         */
        private MeasurementHelper.ShortValueFormatter valueFormatter;

        /**
         * Creates one data set with one stacked entry at x 0, whose starting values last only
         * until bindEntries overwrites them. The stack order OOR, fat burn, cardio, peak must stay
         * aligned with the labels, the colors and the indices bindEntries reads back (0 is OOR, 3
         * is peak).
         */
        private List<IBarDataSet> createChartData() {
            List<IBarDataSet> data = new ArrayList<>();
            List<BarEntry> yVals1 = new ArrayList<>();
            yVals1.add(new BarEntry(0, new float[]{1100, 260, 29, 2}));

            BarDataSet set = new BarDataSet(yVals1, "");
            set.setStackLabels(new String[]{
                    context.getString(R.string.mdc_vnd_ait_heart_rate_zone_oor),
                    context.getString(R.string.mdc_vnd_ait_heart_rate_zone_fatburn),
                    context.getString(R.string.mdc_vnd_ait_heart_rate_zone_cardio),
                    context.getString(R.string.mdc_vnd_ait_heart_rate_zone_peak)});
            // Colors are applied per stack segment in the same order as the labels.
            set.setColors(
                    context.getResources().getColor(R.color.mdc_vnd_ait_heart_rate_zone_oor),
                    context.getResources().getColor(R.color.mdc_vnd_ait_heart_rate_zone_fatburn),
                    context.getResources().getColor(R.color.mdc_vnd_ait_heart_rate_zone_cardio),
                    context.getResources().getColor(R.color.mdc_vnd_ait_heart_rate_zone_peak)
            );
            data.add(set);
            return data;
        }

        /**
         * Binds the child views and configures the chart once per holder. It must run before any
         * bind call, since those use the context, chart data and valueFormatter set here. The
         * chart gets its data here so bindEntries can fetch entry 0 of data set 0 rather than
         * build new data.
         */
        @Override
        public void setView(View layout) {
            this.context = layout.getContext();
            dateText = (TextView) layout.findViewById(R.id.obs_log_date_time);
            syncIcon = (ImageView) layout.findViewById(R.id.obs_log_sync);
            chart = (HorizontalBarChart) layout.findViewById(R.id.obs_log_chart);
            icon = (ImageView) layout.findViewById(R.id.obs_log_icon);
            summaryText = (TextView) layout.findViewById(R.id.obs_log_text_summary);

            chart.setHardwareAccelerationEnabled(true);
            valueFormatter = new MeasurementHelper.ShortValueFormatter();
            BarData barData = new BarData(createChartData());
            barData.setValueFormatter(valueFormatter);
            barData.setBarWidth(4f);
            barData.setValueTextSize(5f);
            barData.setValueTypeface(Typeface.SANS_SERIF);
            chart.setData(barData);
            chart.animateXY(500, 500);
            // apply styling
            chart.setDrawBarShadow(false);
            chart.setDrawValueAboveBar(false);
            chart.getDescription().setEnabled(false);

            chart.setFitBars(true);
            chart.setPinchZoom(false);
            chart.setHighlightPerTapEnabled(false);
            chart.setHighlightPerDragEnabled(false);
            chart.setDrawGridBackground(false);
            chart.setMaxVisibleValueCount(0);

            XAxis xAxis = chart.getXAxis();
            xAxis.setPosition(XAxis.XAxisPosition.BOTTOM_INSIDE);
            xAxis.setTypeface(Typeface.SANS_SERIF);
            xAxis.setTextSize(1f);
            xAxis.setDrawAxisLine(true);
            xAxis.setDrawGridLines(false);
            xAxis.setEnabled(true);
            xAxis.setDrawLabels(false);
            xAxis.setGranularity(1f);

            xAxis.setCenterAxisLabels(true);
            xAxis.setSpaceMax(1f);
            xAxis.setSpaceMin(1f);

            // Both value axes start at zero so segment lengths stay proportional to minutes; only
            // the right one is drawn.
            YAxis leftAxis = chart.getAxisLeft();
            leftAxis.setEnabled(false);
            leftAxis.setAxisMinimum(0f);

            YAxis rightAxis = chart.getAxis(YAxis.AxisDependency.RIGHT);
            rightAxis.setEnabled(true);
            rightAxis.setAxisMinimum(0f);

            Legend l = chart.getLegend();
            l.setVerticalAlignment(Legend.LegendVerticalAlignment.TOP);
            l.setHorizontalAlignment(Legend.LegendHorizontalAlignment.LEFT);
            l.setOrientation(Legend.LegendOrientation.HORIZONTAL);
            l.setTextSize(8f);
            l.setDrawInside(false);
        }


        /**
         * Only caches the drawable for the measurement type; the views are filled in bindEntries.
         */
        @Override
        public void bindDetails(ObservationLogFragmentActivity.LogEntries logEntry, Map<String, MeasurementHelper.Observation> valueMap) {
            typeDrawable = MeasurementHelper.getTypeDrawable(logEntry.getMsmtType());
        }

        /**
         * Applies the given visibility to the type icon, chart and summary text together, leaving
         * the sync icon and date text as they are; bindEntries calls it with VISIBLE.
         */
        @Override
        public void setIconRes(int visibility) {
            icon.setVisibility(visibility);
            chart.setVisibility(visibility);
            summaryText.setVisibility(visibility);
        }

        @Override
        public ObservationLogFragmentActivity.LogTitle getTitle() {
            return logEntry;
        }

        @Override
        public void setTitle(ObservationLogFragmentActivity.LogTitle t) {
            this.logEntry = t;
        }

        /**
         * Sets the sync status icon, not the type icon.
         */
        @Override
        public void setIcon(Drawable valueOf) {
            syncIcon.setImageDrawable(valueOf);
        }

        /**
         * Writes the caller's text into the date view; the zone summary goes to summaryText in
         * bindEntries instead.
         */
        @Override
        public void setSummary(String summary) {
            dateText.setText(summary);
        }

        /**
         * Overwrites the stacked entry with the four zone durations in minutes, with 0 for each
         * absent zone. Each present value must parse as a float, or Float.valueOf throws
         * NumberFormatException. Afterwards the summary text and icon are filled, the row is made
         * visible and the chart is redrawn.
         */
        @Override
        public void bindEntries(ObservationLogFragmentActivity.LogEntries logEntry, Map<String, MeasurementHelper.Observation> valueMap) {
            BarData data = (BarData) chart.getData();

            Observation oorMin = valueMap.get(VendorAttribute.MDC_VND_AIT_HEART_RATE_ZONE_OOR_DURATION.name());
            Observation fatburnMin = valueMap.get(VendorAttribute.MDC_VND_AIT_HEART_RATE_ZONE_FATBURN_DURATION.name());
            Observation cardioMin = valueMap.get(VendorAttribute.MDC_VND_AIT_HEART_RATE_ZONE_CARDIO_DURATION.name());
            Observation peakMin = valueMap.get(VendorAttribute.MDC_VND_AIT_HEART_RATE_ZONE_PEAK_DURATION.name());

            BarEntry entry = ((BarData) chart.getData()).getDataSetByIndex(0).getEntryForIndex(0);
            entry.setVals(new float[]{
                    oorMin != null ? Float.valueOf(oorMin.value) : 0,
                    fatburnMin != null ? Float.valueOf(fatburnMin.value) : 0,
                    cardioMin != null ? Float.valueOf(cardioMin.value) : 0,
                    peakMin != null ? Float.valueOf(peakMin.value) : 0
            });
            // The entry was changed in place, so the data's min and max must be recomputed;
            // without it the axis range keeps the totals of the row bound before.
            data.notifyDataChanged();

            oorMin = valueMap.get(VendorAttribute.MDC_VND_AIT_HEART_RATE_ZONE_OOR_DURATION.name());
            fatburnMin = valueMap.get(VendorAttribute.MDC_VND_AIT_HEART_RATE_ZONE_FATBURN_DURATION.name());
            cardioMin = valueMap.get(VendorAttribute.MDC_VND_AIT_HEART_RATE_ZONE_CARDIO_DURATION.name());
            peakMin = valueMap.get(VendorAttribute.MDC_VND_AIT_HEART_RATE_ZONE_PEAK_DURATION.name());

            // Reads the stacked values back so the text shows the same numbers as the bar. The
            // arguments run peak, cardio, fat burn, OOR, the reverse of the stack order. With
            // cardio 30 and peak 2, vals[2] is 30 and vals[3] is 2, each formatted by
            // valueFormatter and paired with the raw duration string.
            float[] vals = ((BarData) chart.getData()).getDataSetByIndex(0).getEntryForIndex(0).getYVals();
            summaryText.setText(context.getString(R.string.mdc_vnd_ait_heart_rate_summary,
                    valueFormatter.getFormattedValue(vals[3], null, 0, null),
                    peakMin == null ? "" : peakMin.value,
                    valueFormatter.getFormattedValue(vals[2], null, 0, null),
                    cardioMin == null ? "" : cardioMin.value,
                    valueFormatter.getFormattedValue(vals[1], null, 0, null),
                    fatburnMin == null ? "" : fatburnMin.value,
                    valueFormatter.getFormattedValue(vals[0], null, 0, null),
                    oorMin == null ? "" : oorMin.value
            ));
            // Uses the drawable cached by bindDetails; if bindDetails has not run for this entry,
            // the drawable from an earlier bind, or none, is shown.
            icon.setImageDrawable(typeDrawable);
            setIconRes(View.VISIBLE);
            // Tells the chart its data changed and forces a redraw, so the reused holder shows the
            // new stack.
            chart.notifyDataSetChanged();
            chart.invalidate();
        }
    }

    /**
     * Collects the timestamp and per-zone values for one device and produces the Measurement;
     * setTimestamp must be called before build, while the zone setters are optional and may come
     * in any order.
     */
    public static class Builder {
        final com.draratro.nfc.NfcDevice device;
        final ObservationBundles values;
        final int deviceId;

        /**
         * Rejects a null device and resolves its numeric id once, which every put below reuses.
         */
        public Builder(com.draratro.nfc.NfcDevice device) {
            if (device == null) {
                throw new IllegalArgumentException("Must provide the device this heart rate summary is taken from");
            }
            this.device = device;
            this.values = new ObservationBundles();
            this.deviceId = MeasurementHelper.getDeviceId(device);
        }

        /**
         * Stores the timestamp as an ISO 8601 string with the RFC 3339 dimension; build refuses to
         * run without it.
         */
        public MdcDevSpecProfileVndAitHeartRateSummary.Builder setTimestamp(Date timestamp) {
            if (timestamp == null) {
                throw new IllegalArgumentException("Must provide a timestamp when this heart rate summary was taken");
            }
            values.put(ObservationCode.MDC_ATTR_TIME_ABS.name(),
                    Iso8601Utils.getInstance().formatDate(timestamp),
                    VendorDimension.MDC_DIM_VND_AIT_RFC3339.toString(),
                    SyncContract.SourceType.NFC.name(), deviceId);
            return this;
        }

        /**
         * Derives the zone prefix by cutting the given code at its last underscore, so
         * MDC_VND_AIT_HEART_RATE_ZONE_FATBURN_DURATION gives MDC_VND_AIT_HEART_RATE_ZONE_FATBURN,
         * then appends each suffix. Every null argument other than zone is skipped, so a caller
         * may set only some fields. Duration arrives in seconds and TimeUnit truncates it to whole
         * minutes: 150 becomes 2, 59 becomes 0.
         */
        private MdcDevSpecProfileVndAitHeartRateSummary.Builder setZoneValues(VendorAttribute zone, Long duration, Integer cals, Integer min, Integer max) {
            if (zone == null) {
                throw new IllegalArgumentException("Must provide a zone [PEAK,CARDIO,FATBURN,OOR] for which the values are provided");
            }

            final int index = zone.toString().lastIndexOf("_");
            String postfix = zone.toString().substring(0, index);
            LOG.debug("setZoneValues: {}", postfix);
            if (duration != null) {
                values.put(postfix + DURATION, Long.toString(TimeUnit.MINUTES.convert(duration, TimeUnit.SECONDS)), Dimension.MDC_DIM_MIN.toString(), SyncContract.SourceType.NFC.name(), deviceId);
            }
            if (cals != null) {
                values.put(postfix + ENERGY, cals.toString(), Dimension.MDC_DIM_X_CAL.toString(), SyncContract.SourceType.NFC.name(), deviceId);
            }
            if (min != null) {
                values.put(postfix + MIN, min.toString(), Dimension.MDC_DIM_BEAT_PER_MIN.toString(), SyncContract.SourceType.NFC.name(), deviceId);
            }
            if (max != null) {
                values.put(postfix + MAX, max.toString(), Dimension.MDC_DIM_BEAT_PER_MIN.toString(), SyncContract.SourceType.NFC.name(), deviceId);
            }
            return this;
        }

        /**
         * Each public zone setter passes that zone's DURATION code only to supply the prefix.
         */
        public MdcDevSpecProfileVndAitHeartRateSummary.Builder setFatburnValues(Long duration, Integer cals, Integer min, Integer max) {
            return setZoneValues(VendorAttribute.MDC_VND_AIT_HEART_RATE_ZONE_FATBURN_DURATION, duration, cals, min, max);
        }

        public MdcDevSpecProfileVndAitHeartRateSummary.Builder setPeakValues(Long duration, Integer cals, Integer min, Integer max) {
            return setZoneValues(VendorAttribute.MDC_VND_AIT_HEART_RATE_ZONE_PEAK_DURATION, duration, cals, min, max);
        }

        public MdcDevSpecProfileVndAitHeartRateSummary.Builder setCardioValues(Long duration, Integer cals, Integer min, Integer max) {
            return setZoneValues(VendorAttribute.MDC_VND_AIT_HEART_RATE_ZONE_CARDIO_DURATION, duration, cals, min, max);
        }

        public MdcDevSpecProfileVndAitHeartRateSummary.Builder setOorValues(Long duration, Integer cals, Integer min, Integer max) {
            return setZoneValues(VendorAttribute.MDC_VND_AIT_HEART_RATE_ZONE_OOR_DURATION, duration, cals, min, max);
        }

        /**
         * Requires a non-empty timestamp and at least one non-zero value, then digests the id from
         * device id, timestamp and each zone's duration and energy in the same order the JSON
         * parser uses.
         */
        public Measurement build() {
            if (TextUtils.isEmpty(values.values.getString(ObservationCode.MDC_ATTR_TIME_ABS.name()))) {
                throw new IllegalArgumentException("Cannot create a heart rate summary without a creation date set");
            }
            // Zones set to 0 everywhere fail here, matching the check in the JSON path.
            if (values.allCodesZero()) {
                throw new IllegalArgumentException("Cannot create a heart rate summary with only 0 values");
            }
            Measurement m = Measurement.create(
                    IdGenerator.digest(device.getDeviceId(),
                            values.values.getString(ObservationCode.MDC_ATTR_TIME_ABS.name()),
                            values.values.getString(VendorAttribute.MDC_VND_AIT_HEART_RATE_ZONE_OOR_DURATION.name()), values.values.getString(VendorAttribute.MDC_VND_AIT_HEART_RATE_ZONE_OOR_ENERGY.name()),
                            values.values.getString(VendorAttribute.MDC_VND_AIT_HEART_RATE_ZONE_FATBURN_DURATION.name()), values.values.getString(VendorAttribute.MDC_VND_AIT_HEART_RATE_ZONE_FATBURN_ENERGY.name()),
                            values.values.getString(VendorAttribute.MDC_VND_AIT_HEART_RATE_ZONE_CARDIO_DURATION.name()), values.values.getString(VendorAttribute.MDC_VND_AIT_HEART_RATE_ZONE_CARDIO_ENERGY.name()),
                            values.values.getString(VendorAttribute.MDC_VND_AIT_HEART_RATE_ZONE_PEAK_DURATION.name()), values.values.getString(VendorAttribute.MDC_VND_AIT_HEART_RATE_ZONE_PEAK_ENERGY.name())
                    ),
                    values.values, values.summaries, values.units, values.codes, MSMT_TYPE);
            LOG.debug("Measurement: " + m);
            return m;
        }
    }
}
