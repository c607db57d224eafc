/*
 * Builds body-weight measurements from several NFC inputs: two characteristic wrapper classes, a
 * legacy '&'-separated tag payload, vendor weighing-scale records, a plain float value, and an X73
 * agent through a builder. Every path fills four parallel Bundles keyed by observation name
 * (values, sources, units, device ids) with a weight entry and an absolute-time entry. It then
 * hands them to Measurement.create with an id digested from a device identifier, the weight text
 * and a time text. When the input carries no usable time, the current time is stored and its
 * source is marked GENERATED. isCompatible and getMeasurementLogData work on finished
 * measurements.
 */
package at.ac.valvorix.commons.measurement.measurementhelpers;

import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.TimeFormatException;

import at.ac.valvorix.blereader.ble.gatt.C_00002a9d_0000_1000_8000_00805f9b34fb;
import at.ac.valvorix.blereader.ble.gatt.C_00002b01_0000_1000_8000_00805f9b34fb;
import at.ac.valvorix.commons.droid.sntp.Clock;
import at.ac.valvorix.commons.droid.util.IdGenerator;
import at.ac.valvorix.commons.measurement.Measurement;
import app.device.X73DeviceInfo;

import app.device.DeviceInfo;
import app.nfc.legacy.LegacyRecords;
import app.nomenclature.DeviceProfile;
import app.nomenclature.Dimension;
import app.nomenclature.ObservationCode;
import app.nomenclature.VendorAttribute;
import app.nomenclature.VendorDimension;
import app.sync.model.SyncContract;
import app.util.format.HexDumper;

import com.draratro.nfc.NfcDevice;
import com.draratro.nfc.wscale.WeighingScaleData;

import es.dalvitor.openhealth.android.aidl.types.measures.IDateMeasure;
import es.dalvitor.openhealth.android.aidl.types.measures.IMeasure;
import es.dalvitor.openhealth.android.aidl.types.measures.IValueMeasure;

import phd.manager.agent.Agent;
import phd.manager.agent.attribute.Attribute;

import ieee_11073.part_20601.asn1.SystemModel;
import ieee_11073.part_20601.phd.dim.DIM;
import ieee_11073.part_20601.phd.dim.IMDS_Handler;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MdcDevSpecProfileScale extends MeasurementHelper {
    private static final Logger LOG = LoggerFactory.getLogger(MdcDevSpecProfileScale.class);

    /**
     * A legacy payload that lacks this substring anywhere is skipped, and createFromLegacyTag
     * returns an empty list for it.
     */
    private static final String WEIGHT_LEGACY = "bwt";
    public static final String MSMT_TYPE = DeviceProfile.MDC_DEV_SPEC_PROFILE_SCALE.name();
    public static final String WEIGHT = ObservationCode.MDC_MASS_BODY_ACTUAL.name();
    public static final String ABDOMINAL_GIRTH = VendorAttribute.MDC_VND_AIT_ABDOMINAL_GIRTH.name();

    public static final Dimension UNIT_WEIGHT_SI = Dimension.MDC_DIM_KILO_G;
    public static final Dimension UNIT_WEIGHT_FPS = Dimension.MDC_DIM_LB;
    public static final Dimension DEFAULT_UNIT = UNIT_WEIGHT_SI;
    public static final Dimension DEFAULT_ABD_GIRTH_UNIT = Dimension.MDC_DIM_CENTI_M;

    /**
     * This is the token count expected after splitting a legacy payload on '&'. A mismatch is only
     * logged, and parsing still reads four tokens in a row.
     */
    private static final int NUMBER_OF_TOKENS = 4;
    /**
     * Group 1 is leading digits, group 2 is one or more non-digit word characters, and group 3 is
     * optional trailing digits. For example, "64lb3" gives "64", "lb" and "3", and
     * createFromLegacyTag turns that into the value "64.3".
     */
    private static final Pattern VALUE_PATTERN = Pattern.compile("([\\d]+)([\\w&&[^\\d]]+)([\\d]*)"); // e.g. 87kg0

    /**
     * A measurement counts as a scale measurement when it has at least a weight observation; girth
     * and time are not required.
     */
    private static final Collection<String> REQUIRED_OBS = Arrays.asList(WEIGHT);

    /**
     * Copies value and unit text from the characteristic. The time comes from the device when it
     * has one; otherwise the current local time is used, credited to the default device and marked
     * GENERATED. createFrom2b01 repeats these steps for the other characteristic class, so the two
     * should change together.
     */
    public static Measurement createFrom2a9d(NfcDevice device, C_00002a9d_0000_1000_8000_00805f9b34fb ma) {
        Bundle values = new Bundle();
        Bundle sources = new Bundle();
        Bundle units = new Bundle();
        Bundle deviceIds = new Bundle();

        // One id serves both the weight entry and, when the device supplies it, the time entry.
        int deviceId = getDeviceId(device);

        values.putString(WEIGHT, ma.getValue().toString());
        units.putString(WEIGHT, ma.getUnit().toString());
        sources.putString(WEIGHT, SyncContract.SourceType.NFC.name());
        deviceIds.putInt(WEIGHT, deviceId);

        if (ma.hasTimestamp()) {
            LOG.debug("using timestamp from device directly");
            values.putString(ObservationCode.MDC_ATTR_TIME_ABS.name(), ma.getTimeStamp3339());
            sources.putString(ObservationCode.MDC_ATTR_TIME_ABS.name(), SyncContract.SourceType.NFC.name());
            units.putString(ObservationCode.MDC_ATTR_TIME_ABS.name(), VendorDimension.MDC_DIM_VND_AIT_RFC3339.name());
            deviceIds.putInt(ObservationCode.MDC_ATTR_TIME_ABS.name(), deviceId);
        } else {
            LOG.debug("Adding generated timestamp since measurement doesn't contain any");
            Time t = new android.text.format.Time();
            t.setToNow();
            // format3339(false) writes a full date and time with offset, not a date-only string.
            values.putString(ObservationCode.MDC_ATTR_TIME_ABS.name(), t.format3339(false));
            sources.putString(ObservationCode.MDC_ATTR_TIME_ABS.name(), SyncContract.SourceType.GENERATED.name());
            units.putString(ObservationCode.MDC_ATTR_TIME_ABS.name(), VendorDimension.MDC_DIM_VND_AIT_RFC3339.name());
            deviceIds.putInt(ObservationCode.MDC_ATTR_TIME_ABS.name(), getDeviceId(DeviceInfo.defaultDevice));
        }

        // The id is built from the NFC device id, the weight text and the stored time text, so the
        // time chosen above is part of the identity.
        Measurement m = Measurement.create(IdGenerator.digest(device.getDeviceId(), values.getString(WEIGHT)
                , values.getString(ObservationCode.MDC_ATTR_TIME_ABS.name())
        )
                , values
                , sources
                , units
                , deviceIds
                , MSMT_TYPE);
        LOG.debug("Measurement: " + m);

        return m;
    }

    /**
     * This follows the same steps as createFrom2a9d, but for the 2b01 characteristic wrapper.
     */
    public static Measurement createFrom2b01(NfcDevice device, C_00002b01_0000_1000_8000_00805f9b34fb ma) {
        Bundle values = new Bundle();
        Bundle sources = new Bundle();
        Bundle units = new Bundle();
        Bundle deviceIds = new Bundle();

        int deviceId = getDeviceId(device);

        values.putString(WEIGHT, ma.getValue().toString());
        units.putString(WEIGHT, ma.getUnit().toString());
        sources.putString(WEIGHT, SyncContract.SourceType.NFC.name());
        deviceIds.putInt(WEIGHT, deviceId);

        if (ma.hasTimestamp()) {
            LOG.debug("using timestamp from device directly");
            values.putString(ObservationCode.MDC_ATTR_TIME_ABS.name(), ma.getTimeStamp3339());
            sources.putString(ObservationCode.MDC_ATTR_TIME_ABS.name(), SyncContract.SourceType.NFC.name());
            units.putString(ObservationCode.MDC_ATTR_TIME_ABS.name(), VendorDimension.MDC_DIM_VND_AIT_RFC3339.name());
            deviceIds.putInt(ObservationCode.MDC_ATTR_TIME_ABS.name(), deviceId);
        } else {
            LOG.debug("Adding generated timestamp since measurement doesn't contain any");
            Time t = new Time();
            t.setToNow();
            values.putString(ObservationCode.MDC_ATTR_TIME_ABS.name(), t.format3339(false));
            sources.putString(ObservationCode.MDC_ATTR_TIME_ABS.name(), SyncContract.SourceType.GENERATED.name());
            units.putString(ObservationCode.MDC_ATTR_TIME_ABS.name(), VendorDimension.MDC_DIM_VND_AIT_RFC3339.name());
            deviceIds.putInt(ObservationCode.MDC_ATTR_TIME_ABS.name(), getDeviceId(DeviceInfo.defaultDevice));
        }

        Measurement m = Measurement.create(
                IdGenerator.digest(device.getDeviceId(), values.getString(WEIGHT)
                        , values.getString(ObservationCode.MDC_ATTR_TIME_ABS.name())
                )
                , values
                , sources
                , units
                , deviceIds
                , MSMT_TYPE);
        LOG.debug("Measurement: " + m);

        return m;
    }

    /**
     * Returns an empty list for a null payload or a payload without the legacy weight marker.
     * Otherwise it returns a set holding at most one measurement, or an empty set when the value
     * token does not match VALUE_PATTERN. hashId and the serial token together identify the
     * device.
     */
    public static Collection<Measurement> createFromLegacyTag(byte[] payload, byte[] hashId) {
        Set<Measurement> measurements = new HashSet<>();

        Bundle values = new Bundle();
        Bundle sources = new Bundle();
        Bundle units = new Bundle();
        Bundle deviceIds = new Bundle();

        String msg;
        if (payload == null) {
            LOG.warn("Trying to create Measurements from empty payload");
            return Collections.emptyList();
        } else {
            // The bytes are decoded with the platform default charset.
            msg = new String(payload);
        }

        if (!msg.contains(WEIGHT_LEGACY))
            return Collections.emptyList();

        StringTokenizer st = new StringTokenizer(msg, "&");

        if (st.countTokens() != NUMBER_OF_TOKENS)
            LOG.error(st.countTokens() + " is a unexpected number of tokens");

        // Tokens are read in a fixed order: serial, an unused token, timestamp, then value.
        String serial = st.nextToken().substring(1); // the first character of the serial token is dropped

        int deviceId = getDeviceId(LegacyRecords.createDevice(hashId, serial));
        st.nextToken(); // second token is not used
        // The tag's own timestamp token is used only inside the id digest; the stored time is the
        // current time set below.
        String timestamp = st.nextToken();
        String value = st.nextToken();

        Matcher m = VALUE_PATTERN.matcher(value);
        if (m.find()) {
            // For example, "87kg0" gives "87.0". When group 3 is empty, as in "87kg", the text
            // becomes "87." with a trailing point.
            String v = m.group(1) + "." + m.group(3);
            String unit = m.group(2);

            values.putString(WEIGHT, v);
            sources.putString(WEIGHT, SyncContract.SourceType.NFC.name());
            // Only "kg" (ignoring case and surrounding spaces) maps to kilograms; any other
            // letters, such as "lb", are stored as dimensionless.
            units.putString(WEIGHT, unit.trim().equalsIgnoreCase("kg") ? Dimension.MDC_DIM_KILO_G.name() : Dimension.MDC_DIM_DIMLESS.name());
            deviceIds.putInt(WEIGHT, deviceId);

            // No device id is stored for the time entry on this path, unlike the other creators.
            Time t = new Time();
            t.setToNow();
            values.putString(ObservationCode.MDC_ATTR_TIME_ABS.name(), t.format3339(false));
            sources.putString(ObservationCode.MDC_ATTR_TIME_ABS.name(), SyncContract.SourceType.GENERATED.name());
            units.putString(ObservationCode.MDC_ATTR_TIME_ABS.name(), VendorDimension.MDC_DIM_VND_AIT_RFC3339.name());

            // The id comes from the serial, the tag timestamp token and the value text, not from
            // the generated time stored in the bundle.
            measurements.add(Measurement.create(IdGenerator.digest(serial, timestamp, v)
                    , values
                    , sources
                    , units
                    , deviceIds
                    , MSMT_TYPE));
        } else {
            LOG.error(String.format("Couldn't understand the value: '%s'", value));
        }

        return measurements;
    }

    /**
     * Produces one measurement per record, and an empty set for an empty array. A unit code other
     * than 0 or 1 throws NumberFormatException and discards all records already built in this
     * call. A null device is allowed in the id digest, where it becomes an empty string.
     */
    public static Collection<? extends Measurement> createFromSonyLibData(WeighingScaleData[] data, NfcDevice device) {
        Set<Measurement> measurements = new HashSet<>();

        LOG.debug("Creating measurements from Sony Lib data");
        for (WeighingScaleData d : data) {
            Bundle values = new Bundle();
            Bundle sources = new Bundle();
            Bundle units = new Bundle();
            Bundle deviceIds = new Bundle();

            // The same device gives the same id on every pass; it is recomputed per record only
            // because the bundles are rebuilt per record.
            int deviceId = getDeviceId(device);

            sources.putString(WEIGHT, SyncContract.SourceType.NFC.name());

            String unit, val;
            if (d.getUnits() == 0) { // metric
                LOG.debug("Weight unit is " + UNIT_WEIGHT_SI);
                unit = UNIT_WEIGHT_SI.name();
                // Metric weights arrive in grams. For example, 72500 becomes 72500 / 1000d = 72.5,
                // stored as "72.5".
                val = Double.toString(d.getWeight() / 1000d); // grams to kilograms
            } else if (d.getUnits() == 1) { // pounds
                LOG.debug("Weight unit is " + UNIT_WEIGHT_FPS);
                unit = UNIT_WEIGHT_FPS.name();
                // Pound weights are stored as whole numbers with no scaling.
                val = Integer.toString(d.getWeight());

            } else {
                throw new NumberFormatException("Couldn't understand the unit " + d.getUnits());
            }

            values.putString(WEIGHT, val);
            units.putString(WEIGHT, unit);
            deviceIds.putInt(WEIGHT, deviceId);

            Time t = new Time();
            // Each record gets a time read from Clock.now() at processing time, marked GENERATED,
            // because the records carry no time used here.
            t.set(Clock.now());
            values.putString(ObservationCode.MDC_ATTR_TIME_ABS.name(), t.format3339(false));
            sources.putString(ObservationCode.MDC_ATTR_TIME_ABS.name(), SyncContract.SourceType.GENERATED.name());
            units.putString(ObservationCode.MDC_ATTR_TIME_ABS.name(), VendorDimension.MDC_DIM_VND_AIT_RFC3339.name());

            measurements.add(Measurement.create(IdGenerator.digest(device != null ? device.getDeviceId() : ""
                    , values.getString(WEIGHT)
                    , values.getString(ObservationCode.MDC_ATTR_TIME_ABS.name()))
                    , values
                    , sources
                    , units
                    , deviceIds
                    , MSMT_TYPE));
        }

        return measurements;
    }

    /**
     * Stores val through Float.toString, so 72.5f becomes "72.5". device must be non-null, since
     * its id is read for the digest below. The timestamp argument is used only if it is non-empty
     * and parses as RFC 3339; otherwise the current time is kept.
     */
    public static Measurement createFromValue(NfcDevice device, float val, Dimension unit, String timestamp) {
        Bundle values = new Bundle();
        Bundle sources = new Bundle();
        Bundle units = new Bundle();
        Bundle deviceIds = new Bundle();

        int deviceId = getDeviceId(device);

        values.putString(WEIGHT, Float.toString(val)); // value
        units.putString(WEIGHT, unit.toString()); // unit
        sources.putString(WEIGHT, SyncContract.SourceType.NFC.name()); // source
        deviceIds.putInt(WEIGHT, deviceId); // deviceId

        Time t = new Time();
        t.setToNow();
        // The fallback source and device id are set first, so a missing or malformed timestamp
        // needs no extra branch.
        int tDeviceId = getDeviceId(DeviceInfo.defaultDevice);
        String tSource = SyncContract.SourceType.GENERATED.name();

        if (!TextUtils.isEmpty(timestamp)) {
            try {
                // If parse3339 throws, the two reassignments below it are skipped, and the time
                // stays credited to the default device as GENERATED.
                t.parse3339(timestamp);
                tDeviceId = deviceId;
                tSource = SyncContract.SourceType.NFC.name();
            } catch (TimeFormatException e) {
                LOG.warn("Ignoring malformed time: " + timestamp);
            }
        }
        // The stored string is t reformatted, so it need not match the caller's timestamp text
        // character for character.
        values.putString(ObservationCode.MDC_ATTR_TIME_ABS.name(), t.format3339(false));
        sources.putString(ObservationCode.MDC_ATTR_TIME_ABS.name(), tSource);
        units.putString(ObservationCode.MDC_ATTR_TIME_ABS.name(), VendorDimension.MDC_DIM_VND_AIT_RFC3339.name());
        deviceIds.putInt(ObservationCode.MDC_ATTR_TIME_ABS.name(), tDeviceId);

        Measurement m = Measurement.create(IdGenerator.digest(device.getDeviceId(), values.getString(WEIGHT)
                , values.getString(ObservationCode.MDC_ATTR_TIME_ABS.name())
        )
                , values
                , sources
                , units
                , deviceIds
                , MSMT_TYPE);
        LOG.debug("Measurement: " + m);

        return m;
    }

    /**
     * The builder constructor reads MDS attributes at once, so the agent's MDS must already hold
     * the system id and system model attributes.
     */
    public static MeasurementBuilder createX73Builder(Agent context) {
        LOG.debug("creating X73 builder");
        return new X73MeasurementBuilder(context);
    }

    public static boolean isCompatible(Measurement m) {
        return m.containsAllObservation(REQUIRED_OBS);
    }

    @Override
    public MeasurementLogData getMeasurementLogData(Map<String, Observation> observations) {
        StringBuilder sb = new StringBuilder();
        sb.append(observations.get(WEIGHT).value).append(" ").append(Dimension.valueOf(observations.get(WEIGHT).unit).getLabel());
        if (observations.containsKey(ABDOMINAL_GIRTH)) {
            sb.append("\n").append(observations.get(ABDOMINAL_GIRTH).value)
                    .append(" ").append(Dimension.valueOf(observations.get(ABDOMINAL_GIRTH).unit).getLabel());
        }
        return new MeasurementLogData(MSMT_TYPE, sb.toString());
    }

    /**
     * Gathers one measurement across several addAttribute calls in the shared bundles. isComplete
     * reports when both weight and time are present. build creates the measurement, then clears
     * the bundles for the next one.
     */
    public static final class X73MeasurementBuilder implements MeasurementBuilder {

        /**
         * These bundles are reused for every measurement this builder makes; resetBundles empties
         * them after each build.
         */
        Bundle values = new Bundle();
        Bundle sources = new Bundle();
        Bundle units = new Bundle();
        Bundle deviceIds = new Bundle();

        private final Set<Measurement> measurements = new HashSet<>();
        private final Agent context;
        private final NfcDevice device;
        private final int deviceId;

        /**
         * Keeps at most two decimals and always uses '.' as the separator whatever the device
         * locale. For example, 72.456 becomes "72.46" and 72.0 becomes "72".
         */
        private final DecimalFormat weightFormat = new DecimalFormat("#.##", DecimalFormatSymbols.getInstance(Locale.US));

        @Override
        public MeasurementHelper.MeasurementBuilder addAttribute(Attribute attribute) {
            //obtain the measure list from the attribute
            List<IMeasure> measures = attribute.getMeasures();
            //Locate the simple weight measure
            LOG.debug("Measures: " + measures + " size: " + measures.size());
            // Measures of any other type are ignored. A later weight overwrites an earlier one,
            // while the first timestamp is kept until the next reset.
            for (IMeasure measure : measures) {
                LOG.debug("MeasureType: " + measure.getMeasureType());
                if (2646 == measure.getMeasureType()) { //simple weight (MDC_ATTR_NU_VAL_OBS_SIMP)
                    LOG.debug("We've got a simple observation MDC_ATTR_NU_VAL_OBS_SIMP");
                    LOG.debug("Class: " + measure.getClass().getName());
                    // A measure of this type that is not an IValueMeasure makes this cast throw
                    // ClassCastException.
                    IValueMeasure floatMeasure = (IValueMeasure) measure;
                    values.putString(WEIGHT, weightFormat.format(floatMeasure.getFloatType())); // value
                    sources.putString(WEIGHT, SyncContract.SourceType.NFC.name()); // source
                    // The unit is always recorded as the default kilogram unit; the measure's own
                    // unit is not read here.
                    units.putString(WEIGHT, DEFAULT_UNIT.name()); // unit
                    deviceIds.putInt(WEIGHT, deviceId); // deviceId
                } else if (2448 == measure.getMeasureType()) { // absolute timestamp
                    LOG.debug("We got a date time abs -> timestamp");
                    IDateMeasure timeMeasure = (IDateMeasure) measure;
                    LOG.debug("Value: " + timeMeasure.getTimeStamp().getTime());
                    // Keeping only the first timestamp stops a later time attribute from changing
                    // the time, and with it the digest, of a measurement already in progress.
                    if (values.containsKey(ObservationCode.MDC_ATTR_TIME_ABS.name())) {
                        LOG.info("Ignoring additional timestamp information -> we already received one previously");
                    } else {
                        Time t = new Time();
                        // Time.set takes epoch milliseconds from the Date.
                        t.set(timeMeasure.getTimeStamp().getTime());
                        values.putString(ObservationCode.MDC_ATTR_TIME_ABS.name(), t.format3339(false));
                        sources.putString(ObservationCode.MDC_ATTR_TIME_ABS.name(), SyncContract.SourceType.NFC.name());
                        units.putString(ObservationCode.MDC_ATTR_TIME_ABS.name(), VendorDimension.MDC_DIM_VND_AIT_RFC3339.name());
                        deviceIds.putInt(ObservationCode.MDC_ATTR_TIME_ABS.name(), deviceId);
                    }
                }
            }

            return this;
        }

        @Override
        public Measurement build() {
            LOG.debug("Building measurement");
            Measurement m = Measurement.create(IdGenerator.digest(this.device.getDeviceId(),
                values.getString(WEIGHT), values.getString(ObservationCode.MDC_ATTR_TIME_ABS.name())), values,
                sources, units, deviceIds, MSMT_TYPE);
            LOG.debug("Measurement: " + m);
            measurements.add(m);
            // Clearing the bundles here lets the next addAttribute calls start a new measurement
            // from empty bundles.
            this.resetBundles();

            return m;
        }

        @Override
        public boolean isComplete() {
            return values.containsKey(WEIGHT) && values.containsKey(ObservationCode.MDC_ATTR_TIME_ABS.name());
        }

        /**
         * Reads two MDS attributes, cast to byte[] and SystemModel, to build the device: the
         * system id written as hex and the model number. Both attributes must be present and of
         * those types, or the calls and casts throw.
         */
        private X73MeasurementBuilder(Agent context) {
            this.context = context;
            IMDS_Handler h = this.context.mdsHandler;
            LOG.debug("mdsHandler: " + h);
            DIM dim = h.getMDS();
            LOG.debug("MDS: " + dim);
            // 2436: system id, 2344: system model
            byte[] systemId = (byte[]) dim.getAttribute(2436).getAttributeType();
            SystemModel sm = (SystemModel) this.context.mdsHandler.getMDS().getAttribute(2344).getAttributeType();
            // The model number bytes are decoded with the platform default charset.
            device = X73DeviceInfo.create(HexDumper.toHex(systemId), new String(sm.getModel_number()));
            deviceId = getDeviceId(device);
        }

        private void resetBundles() {
            values.clear();
            sources.clear();
            units.clear();
            deviceIds.clear();
        }
    }
}
