/*
 * Turns heart-function cardio exercise observations into a one-line log entry and builds such
 * measurements from device data. A measurement qualifies when it has an absolute start time, which
 * the nested builder always writes. The builder turns a workout's start time, activity name,
 * duration, heart rates, energy, distance and extra fields into observation bundles tagged with
 * the device id. `getMeasurementLogData` reads the same observation codes back into display text
 * and an activity icon. Distance is shared by both paths: the builder stores plain meters, while
 * the log path also accepts a hex-encoded CBOR value.
 */
package at.ac.valvorix.commons.measurement.measurementhelpers;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import at.ac.valvorix.commons.droid.util.Iso8601Utils;
import at.ac.valvorix.commons.droid.util.IdGenerator;
import at.ac.valvorix.commons.measurement.Measurement;
import at.ac.valvorix.herzmobil2.R;

import app.android.resources.ResourceUtil;
import app.bradatec.config.AppContext;
import app.net.api.ApiException;
import app.net.impl.HexCodec;
import app.nomenclature.Dimension;
import app.nomenclature.DeviceProfile;
import app.nomenclature.ObservationCode;
import app.nomenclature.VendorDimension;
import app.sync.model.SyncContract;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MdcDevSpecProfileHfCardio extends MeasurementHelper {

    private static final Logger LOG = LoggerFactory.getLogger(MdcDevSpecProfileHfCardio.class);

    /**
     * Type tag for both the measurement built here and its log entries, so the two stay linked to
     * this profile.
     */
    public static final String MSMT_TYPE = DeviceProfile.MDC_DEV_SPEC_PROFILE_HF_CARDIO.name();
    
    /**
     * Only the absolute start time is required, because the builder writes it for every
     * measurement while every other observation is optional.
     */
    private static final Collection<String> REQUIRED_OBS = 
            Arrays.asList(ObservationCode.MDC_ATTR_TIME_ABS.toString());

    public static boolean isCompatible(Measurement measurement) {
        return measurement.containsAllObservation(REQUIRED_OBS);
    }

    @Override
    public MeasurementLogData getMeasurementLogData(final Map<String, Observation> values) {
        // Text is built as the optional duration, then the activity label, then an optional
        // parenthesised summary of energy and distance.
        LOG.debug("Exercise log data");
        final Context context = AppContext.getContext();
        final StringBuilder text = new StringBuilder();
        final Observation actTime = values.get(ObservationCode.MDC_HF_ACTIVITY_TIME.toString());
        if (null != actTime) {
            text.append(Iso8601Utils.getInstance().humanReadableDuration(actTime.value)).append(" ");
        }
        final Observation actType = values.get(ObservationCode.MDC_HF_ACT.toString());
        final Drawable img;
        if (null != actType) {
            // The activity code string serves as the resource key: lower-cased for the icon
            // lookup, and as-is for the label, falling back to the generic profile name.
            img = ResourceUtil.getDrawableResource(context, actType.value.toLowerCase(Locale.US), null);
            text.append(ResourceUtil.getStringResource(context, actType.value, context.getString(R.string.MDC_DEV_SPEC_PROFILE_HF_CARDIO)));
        } else {
            img = null;
            text.append(context.getString(R.string.MDC_DEV_SPEC_PROFILE_HF_CARDIO));
        }
        // The summary starts as " (" and each present value adds "value unit, ". For example,
        // energy "250.0" adds "250.0 <label>, ", which is trimmed below.
        final StringBuilder summary = new StringBuilder(" (");
        final Observation energy = values.get(ObservationCode.MDC_HF_ENERGY.toString());
        if (null != energy) {
            // The stored unit string must name a Dimension constant, because valueOf resolves it
            // to the display label.
            final Dimension dim = Dimension.valueOf(energy.unit);
            summary.append(String.format(Locale.US, "%s %s, ", energy.value, dim.getLabel()));
        }
        final Observation distance = values.get(ObservationCode.MDC_HF_DISTANCE.toString());
        if (null != distance && Dimension.MDC_DIM_X_M.toString().equals(distance.unit)) {
            // Distances stored by the builder below are plain decimal text in meters.
            summary.append(String.format(Locale.US, "%.2f %s, ", Double.valueOf(distance.value), Dimension.MDC_DIM_X_M.getLabel()));
        } else if (null != distance) {
            // Any distance not in plain meters is read as hex text holding CBOR. The first item
            // must be an array whose element 1 is the unit name and whose element 3 is an array;
            // the second-to-last entry of that array is shown as the distance.
            try {
                List<co.nstant.in.cbor.model.DataItem> cbor = co.nstant.in.cbor.CborDecoder.decode(HexCodec.decodeHex(distance.value.toCharArray()));
                if (!cbor.isEmpty()) {
                    List<co.nstant.in.cbor.model.DataItem> data = ((co.nstant.in.cbor.model.Array) cbor.get(0)).getDataItems();
                    final String unit = data.get(1).toString();
                    final List<co.nstant.in.cbor.model.DataItem> mantExp = ((co.nstant.in.cbor.model.Array) data.get(3)).getDataItems();
                    Double dst = Double.valueOf(mantExp.get(mantExp.size() - 2).toString());
                    summary.append(String.format(Locale.US, "%.2f %s, ", dst, Dimension.valueOf(unit).getLabel()));
                }
            } catch (ApiException | co.nstant.in.cbor.CborException e) {
                // On a decode failure, the distance is left out of the summary and the rest of the
                // entry is still produced.
                LOG.error("Ignoring invalid CBOR data for MDC_HF_DISTANCE");
                e.printStackTrace();
            }
        }
        // A length of 2 means only " (" was written, so the summary is dropped. Otherwise the
        // trailing ", " is cut and ")" closes it: " (250.0 <label>, " becomes " (250.0 <label>)".
        final int length = summary.length();
        if (length > 2) {
            text.append(summary.substring(0, length - 2)).append(")");
        }
        return new MeasurementLogData(MSMT_TYPE, text.toString(), img);
    }

    /**
     * Collects one exercise session and turns it into a Measurement. Only the start time is
     * required; every setter returns the builder so calls can be chained before build.
     */
    public static class HfCardioBuilder {

        /**
         * Maps each activity observation code to vendor sport names that resolve to it. An empty
         * list means the activity is found only by its own code. No sport name appears under two
         * codes, so a name lookup finds at most one code.
         */
        private static final HashMap<String, Collection<String>> activityCodes = new HashMap<>();

        static {
            activityCodes.put(ObservationCode.MDC_HF_ACT_AMB.toString(), Arrays.asList("AMBULATE"));
            activityCodes.put(ObservationCode.MDC_HF_ACT_REST.toString(), Collections.<String>emptyList());
            activityCodes.put(ObservationCode.MDC_HF_ACT_MOTOR.toString(), Collections.<String>emptyList());
            activityCodes.put(ObservationCode.MDC_HF_ACT_LYING.toString(), Collections.<String>emptyList());
            activityCodes.put(ObservationCode.MDC_HF_ACT_SLEEP.toString(), Collections.<String>emptyList());
            activityCodes.put(ObservationCode.MDC_HF_ACT_PHYS.toString(), Collections.<String>emptyList());
            activityCodes.put(ObservationCode.MDC_HF_ACT_SUS_PHYS.toString(), Collections.<String>emptyList());
            activityCodes.put(ObservationCode.MDC_HF_ACT_UNKNOWN.toString(), Collections.<String>emptyList());
            activityCodes.put(ObservationCode.MDC_HF_ACT_MULTIPLE.toString(), Arrays.asList("FREE_MULTISPORT"));
            activityCodes.put(ObservationCode.MDC_HF_ACT_MONITOR.toString(), Collections.<String>emptyList());
            activityCodes.put(ObservationCode.MDC_HF_ACT_SKI.toString(), Arrays.asList("BACKCOUNTRY_SKIING", "DOWNHILL_SKIING", "XC_SKIING_FREESTYLE"));
            activityCodes.put(ObservationCode.MDC_HF_ACT_RUN.toString(), Arrays.asList("RUNNING", "ROAD_RUNNING", "DUATHLON_RUNNING", "OFFROADDUATHLON_RUNNING"));
            activityCodes.put(ObservationCode.MDC_HF_ACT_BIKE.toString(), Arrays.asList("CYCLING", "ROAD_BIKING", "ORIENTEERING_MTB", "DUATHLON_CYCLING", "MOUNTAIN_BIKING", "OFFROADDUATHLON_CYCLING"));
            activityCodes.put(ObservationCode.MDC_HF_ACT_STAIR.toString(), Arrays.asList("FITNESS_STEP"));
            activityCodes.put(ObservationCode.MDC_HF_ACT_ROW.toString(), Arrays.asList("ROWING", "INDOOR_ROWING"));
            activityCodes.put(ObservationCode.MDC_HF_ACT_HOME.toString(), Collections.<String>emptyList());
            activityCodes.put(ObservationCode.MDC_HF_ACT_WORK.toString(), Collections.<String>emptyList());
            activityCodes.put(ObservationCode.MDC_HF_ACT_WALK.toString(), Arrays.asList("WALKING", "NORDIC_WALKING"));
            activityCodes.put(ObservationCode.MDC_HF_ACT_EXERCISE_BIKE.toString(), Arrays.asList("INDOOR_CYCLING"));
            activityCodes.put(ObservationCode.MDC_HF_ACT_GOLF.toString(), Arrays.asList("GOLF"));
            activityCodes.put(ObservationCode.MDC_HF_ACT_HIKE.toString(), Arrays.asList("HIKING"));
            activityCodes.put(ObservationCode.MDC_HF_ACT_SWIM.toString(), Arrays.asList("SWIMMING", "POOL_SWIMMING", "OFFROADTRIATHLON_SWIMMING", "OPEN_WATER_SWIMMING"));
            activityCodes.put(ObservationCode.MDC_HF_ACT_AEROBICS.toString(), Arrays.asList("AEROBICS"));
            activityCodes.put(ObservationCode.MDC_HF_ACT_DUMBBELL.toString(), Collections.<String>emptyList());
            activityCodes.put(ObservationCode.MDC_HF_ACT_WEIGHT.toString(), Collections.<String>emptyList());
            activityCodes.put(ObservationCode.MDC_HF_ACT_BAND.toString(), Collections.<String>emptyList());
            activityCodes.put(ObservationCode.MDC_HF_ACT_STRETCH.toString(), Arrays.asList("STRETCHING"));
            activityCodes.put(ObservationCode.MDC_HF_ACT_YOGA.toString(), Arrays.asList("YOGA"));
            activityCodes.put(ObservationCode.MDC_HF_ACT_WATER_WALK.toString(), Arrays.asList("AQUATICS"));
        }

        /** Start time of activity */
        private final String startTime;
        /**
         * Extra values are copied in and later stored with the CBOR timestamp vendor unit.
         * Repeated extras calls merge, and later keys replace earlier ones.
         */
        private final Map<String, String> extras = new HashMap<>();
        /** Duration of activity */
        private String activityTime;
        /** Energy expended in Calories */
        private Double energy;
        private String activityType;
        private Integer minHeartRate;
        private Integer maxHeartRate;
        private Integer rmsHeartRate;
        /** In meters */
        private Double distance;

        /**
         *
         * @param date start time
         */
        public HfCardioBuilder(final Date date) {
            // The start time is required because it becomes the absolute-time observation and is
            // part of the measurement id.
            if (null == date) {
                throw new IllegalArgumentException("Must provide a date when the exercise has started");
            }
            startTime = Iso8601Utils.getInstance().formatDate(date);
        }

        public HfCardioBuilder activityTime(final String duration) { this.activityTime = duration; return this; }
        public HfCardioBuilder energy(final Double kCal) { this.energy = kCal; return this; }
        /**
         * Takes candidate names in order and keeps the first one that resolves, either as an
         * activity code or as a listed sport name. Once a type is set, later candidates and later
         * calls are ignored. For example, ("trail", "running") gives "TRAIL", which has no match,
         * then "RUNNING", which resolves to the MDC_HF_ACT_RUN code.
         */
        public HfCardioBuilder activityType(final String... activityType) {
            if (null != activityType) {
                for (int i = 0; null == this.activityType && i < activityType.length; ++i) {
                    // Locale.US keeps upper-casing independent of the device locale, so matching
                    // against the upper-case keys and names stays stable.
                    final String type = activityType[i].toUpperCase(Locale.US);
                    if (activityCodes.containsKey(type)) {
                        this.activityType = type;
                    } else {
                        for (Map.Entry<String, Collection<String>> entry : activityCodes.entrySet()) {
                            if (null == this.activityType && entry.getValue().contains(type)) {
                                this.activityType = entry.getKey();
                            }
                        }
                    }
                }
            }
            return this;
        }
        /**
         * The average rate is stored under the MDC_HF_RMS code. Any of the three values may be
         * null to leave it out.
         */
        public HfCardioBuilder heartRates(final Integer min, final Integer max, final Integer avg) { this.minHeartRate = min; this.maxHeartRate = max; this.rmsHeartRate = avg; return this; }
        /**
         * Stored as plain decimal meters, which is the form the log path reads directly.
         */
        public HfCardioBuilder distance(final Double meter) { this.distance = meter; return this; }
        public HfCardioBuilder extras(final Map<String, String> extras) { this.extras.putAll(extras); return this; }

        public Measurement build(final com.draratro.nfc.NfcDevice device) {
            final ObservationBundles values = new ObservationBundles();
            // Every observation below is tagged with this id and with the NFC source type.
            final int deviceId = MeasurementHelper.getDeviceId(device);
            if (null == this.activityType) {
                LOG.warn("No type of activity provided -> will set to MDC_HF_ACT_UNKNOWN");
                // The default is written into the builder field itself, so after build the type is
                // set and activityType calls no longer change it.
                activityType = ObservationCode.MDC_HF_ACT_UNKNOWN.toString();
            }
            // REQUIRED OBSERVATIONS:
            values.put(ObservationCode.MDC_ATTR_TIME_ABS.name(), startTime, VendorDimension.MDC_DIM_VND_AIT_RFC3339.toString(), SyncContract.SourceType.NFC.name(), deviceId);
            values.put(ObservationCode.MDC_HF_ACT.toString(), activityType, Dimension.MDC_DIM_DIMLESS.toString(), SyncContract.SourceType.NFC.name(), deviceId);
            // additional OPTIONAL OBSERVATIONS:
            if (!TextUtils.isEmpty(activityTime)) { values.put(ObservationCode.MDC_HF_ACTIVITY_TIME.toString(), activityTime, VendorDimension.MDC_DIM_VND_AIT_RFC3339.toString(), SyncContract.SourceType.NFC.name(), deviceId); }
            if (null != minHeartRate) { values.put(ObservationCode.MDC_HF_MIN.toString(), Integer.toString(minHeartRate), Dimension.MDC_DIM_BEAT_PER_MIN.toString(), SyncContract.SourceType.NFC.name(), deviceId); }
            if (null != maxHeartRate) { values.put(ObservationCode.MDC_HF_MAX.toString(), Integer.toString(maxHeartRate), Dimension.MDC_DIM_BEAT_PER_MIN.toString(), SyncContract.SourceType.NFC.name(), deviceId); }
            if (null != rmsHeartRate) { values.put(ObservationCode.MDC_HF_RMS.toString(), Integer.toString(rmsHeartRate), Dimension.MDC_DIM_BEAT_PER_MIN.toString(), SyncContract.SourceType.NFC.name(), deviceId); }
            // Energy is stored with the calorie dimension, which the log path resolves back to a
            // label through Dimension.valueOf.
            if (null != energy) { values.put(ObservationCode.MDC_HF_ENERGY.toString(), Double.toString(energy), Dimension.MDC_DIM_X_CAL.toString(), SyncContract.SourceType.NFC.name(), deviceId); }
            if (null != distance) { values.put(ObservationCode.MDC_HF_DISTANCE.toString(), Double.toString(distance), Dimension.MDC_DIM_X_M.toString(), SyncContract.SourceType.NFC.name(), deviceId); }
            // Extras are written after the standard observations and each is tagged with the CBOR
            // timestamp vendor unit.
            for (Map.Entry<String, String> entry : extras.entrySet()) { values.put(entry.getKey(), entry.getValue(), VendorDimension.MDC_DIM_VND_AIT_CBOR_TS_FIX.toString(), SyncContract.SourceType.NFC.name(), deviceId); }
            // The id is a digest of the device id, the activity code and the start-time string.
            // These are the values written above, so the same device, activity and start give the
            // same inputs.
            final Measurement measurement = Measurement.create(
                    IdGenerator.digest(device.getDeviceId(), values.values.getString(ObservationCode.MDC_HF_ACT.toString()), values.values.getString(ObservationCode.MDC_ATTR_TIME_ABS.name())),
                    values.values, values.summaries, values.units, values.codes, MSMT_TYPE);
            LOG.debug("Measurement: " + measurement);
            return measurement;
        }
    }
}
