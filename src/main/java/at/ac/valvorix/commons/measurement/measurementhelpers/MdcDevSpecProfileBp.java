/*
 * Converts blood pressure readings from several input formats into Measurement objects of type
 * MSMT_TYPE. The formats are a 2a35 record, a legacy NFC tag text payload, an array of
 * BloodPressureData from the NFC library, and an IEEE 11073 agent's attributes. Each path fills
 * four parallel Bundles keyed by observation code (value, source type, unit and device id), adds
 * an RFC 3339 timestamp, and digests the device identity with the values to form the measurement
 * id. The X73 path is stateful: a builder gathers observations over several addAttribute calls and
 * build turns them into one measurement. The class also checks whether a measurement holds the
 * required observations, renders a log line, and parses a raw byte record into a parcelable value.
 */
package at.ac.valvorix.commons.measurement.measurementhelpers;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Html;
import android.text.format.Time;

import app.bradatec.config.AppContext;
import app.device.DeviceInfo;
import app.util.format.HexDumper;
import app.nomenclature.DeviceProfile;
import app.nomenclature.Dimension;
import app.nomenclature.ObservationCode;
import app.nomenclature.VendorDimension;
import app.sync.model.SyncContract;
import app.nfc.legacy.LegacyRecords;

import at.ac.valvorix.blereader.ble.gatt.C_00002a35_0000_1000_8000_00805f9b34fb;
import at.ac.valvorix.commons.droid.util.IdGenerator;
import at.ac.valvorix.commons.droid.util.StringUtils;
import at.ac.valvorix.commons.measurement.Measurement;
import app.device.X73DeviceInfo;
import at.ac.valvorix.herzmobil2.R;

import com.draratro.nfc.NfcDevice;
import com.draratro.nfc.bpmonitor.BloodPressureData;

import es.dalvitor.openhealth.android.aidl.types.measures.IDateMeasure;
import es.dalvitor.openhealth.android.aidl.types.measures.IMeasure;
import es.dalvitor.openhealth.android.aidl.types.measures.IMeasureArray;
import es.dalvitor.openhealth.android.aidl.types.measures.IValueMeasure;

import ieee_11073.part_20601.asn1.ProdSpecEntry;
import ieee_11073.part_20601.asn1.ProductionSpec;
import ieee_11073.part_20601.asn1.SystemModel;
import ieee_11073.part_20601.phd.dim.DIM;
import ieee_11073.part_20601.phd.dim.IMDS_Handler;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import phd.manager.agent.Agent;
import phd.manager.agent.attribute.Attribute;

/**
 * All factories are static; the one instance method overrides getMeasurementLogData from
 * MeasurementHelper to render a stored entry.
 */
public class MdcDevSpecProfileBp extends MeasurementHelper {
    private static final Logger LOG = LoggerFactory.getLogger(MdcDevSpecProfileBp.class);
    /**
     * Count of '&'-separated tokens expected in a legacy tag payload; a different count is only
     * logged and parsing still goes ahead.
     */
    private static final int NUMBER_OF_TOKENS = 7;
    public static final String MSMT_TYPE = DeviceProfile.MDC_DEV_SPEC_PROFILE_BP.name();

    /**
     * These observation codes are the Bundle keys in all four parallel bundles, so a Measurement's
     * values, sources, units and deviceIds share the same keys.
     */
    public static final String SYSTOLIC = ObservationCode.MDC_PRESS_BLD_NONINV_SYS.name();
    public static final String DIASTOLIC = ObservationCode.MDC_PRESS_BLD_NONINV_DIA.name();
    public static final String HEART_RATE = ObservationCode.MDC_PULS_RATE_NON_INV.name();
    public static final String ARTERIAL_PRESSURE= ObservationCode.MDC_PRESS_BLD_NONINV_MEAN.name();

    public static final Dimension DEFAULT_UNIT_BP = Dimension.MDC_DIM_MMHG;
    public static final Dimension DEFAULT_UNIT_HEART_RATE = Dimension.MDC_DIM_BEAT_PER_MIN;

    /**
     * Prefixes of the key=value tokens in the legacy tag text; createFromLegacyTag requires all
     * four to appear in the payload before it parses anything.
     */
    private static final String SYSTOLIC_LEGACY = "sbp";
    private static final String DIASTOLIC_LEGACY = "dbp";
    private static final String HEART_RATE_LEGACY = "hrt";
    private static final String ARTERIAL_PRESSURE_LEGACY = "map";

    /**
     * Minimum set for isCompatible; heart rate and mean arterial pressure are optional.
     */
    private static final Collection<String> REQUIRED_OBS =
            Arrays.asList(SYSTOLIC, DIASTOLIC);

    /**
     * Systolic and diastolic are read unconditionally, heart rate only when the record contains
     * it, and each of them is tagged with the NFC source and the id of nfcDevice.
     */
    public static Measurement createFrom2a35(
            final NfcDevice nfcDevice, final C_00002a35_0000_1000_8000_00805f9b34fb bPMSMT) {

        ObservationBundles bundles = new ObservationBundles();

        // Resolved once and reused for every observation except a generated timestamp, which is
        // attributed to the default device instead.
        int deviceId = getDeviceId(nfcDevice);

        bundles.put(
                /* observation code */ SYSTOLIC,
                /* value */            StringUtils.stripTrailingZero(bPMSMT.getValue(SYSTOLIC).toString()),
                /* dimension code */   bPMSMT.getUnit(SYSTOLIC).toString(),
                /* source */           SyncContract.SourceType.NFC.name(),
                /* device id */        deviceId
        );

        bundles.put(
                /* observation code */ DIASTOLIC,
                /* value */            StringUtils.stripTrailingZero(bPMSMT.getValue(DIASTOLIC).toString()),
                /* dimension code */   bPMSMT.getUnit(DIASTOLIC).toString(),
                /* source */           SyncContract.SourceType.NFC.name(),
                /* device id */        deviceId
        );

        if (bPMSMT.containsKey(HEART_RATE)) {
            bundles.put(
                    /* observation code */ HEART_RATE,
                    /* value */            StringUtils.stripTrailingZero(bPMSMT.getValue(HEART_RATE).toString()),
                    /* dimension code */   bPMSMT.getUnit(HEART_RATE).toString(),
                    /* source */           SyncContract.SourceType.NFC.name(),
                    /* device id */        deviceId
            );
        }

        // Without a device timestamp the current clock is used, marked GENERATED, and attributed
        // to DeviceInfo.defaultDevice. The id then depends on read time, so reading the same
        // record twice yields two different ids.
        if (bPMSMT.hasTimestamp()) {

            bundles.put(
                    /* observation code */ ObservationCode.MDC_ATTR_TIME_ABS.name(),
                    /* value */            bPMSMT.getTimeStamp3339(),
                    /* dimension code */   VendorDimension.MDC_DIM_VND_AIT_RFC3339.toString(),
                    /* source */           SyncContract.SourceType.NFC.name(),
                    /* device id */        deviceId
            );
        }  else {
            Time now = new Time();
            now.setToNow();

            bundles.put(
                    /* observation code */ ObservationCode.MDC_ATTR_TIME_ABS.name(),
                    /* value */            now.format3339(false),
                    /* dimension code */   VendorDimension.MDC_DIM_VND_AIT_RFC3339.toString(),
                    /* source */           SyncContract.SourceType.GENERATED.name(),
                    /* device id */        MeasurementHelper.getDeviceId(DeviceInfo.defaultDevice)
            );
        }

        // Digest order is device id, timestamp, systolic, diastolic, heart rate; when heart rate
        // is absent, Bundle.getString supplies null for that slot. The bundles' summaries are
        // passed as sources and codes as device ids.
        Measurement msmt = Measurement.create(
                /* id */    IdGenerator.digest(
                        nfcDevice.getDeviceId(),
                        bundles.values.getString(ObservationCode.MDC_ATTR_TIME_ABS.name()),
                        bundles.values.getString(SYSTOLIC),
                        bundles.values.getString(DIASTOLIC),
                        bundles.values.getString(HEART_RATE)
                ),
                /* values */  bundles.values,
                /* sources */ bundles.summaries,
                /* units */   bundles.units,
                /* deviceIds */ bundles.codes,
                /* type */    MSMT_TYPE
        );

        LOG.debug("Measurement: " + msmt);
        return msmt;
    }

    /**
     * Parses the legacy tag's text into at most one measurement, returned in a set; id supplies
     * the tag identity used to build the device.
     */
    public static Collection<Measurement> createFromLegacyTag(byte[] payload, byte[] id) {
        Set<Measurement> msmts = new HashSet<>();
        int deviceId;

        Bundle values = new Bundle();
        Bundle sources = new Bundle();
        Bundle units = new Bundle();
        Bundle deviceIds = new Bundle();

        // A null payload yields an empty list rather than null, so callers can iterate the result
        // without a check.
        if (payload == null) {
            LOG.warn("Trying to create Measurements from empty payload");
            return Collections.emptyList();
        }

        // Decoded with the platform default charset.
        String data = new String(payload);

        // contains matches anywhere in the text, not only at a token start; if any key is missing
        // the method returns an empty list without logging.
        if (!data.contains(SYSTOLIC_LEGACY) ||
                !data.contains(DIASTOLIC_LEGACY) ||
                !data.contains(HEART_RATE_LEGACY) ||
                !data.contains(ARTERIAL_PRESSURE_LEGACY)) {

            return Collections.emptyList();
        }

        StringTokenizer tokens = new StringTokenizer(data, "&");

        // The mismatch is only logged. A payload with fewer than three tokens makes the nextToken
        // calls below throw NoSuchElementException.
        if (tokens.countTokens() != NUMBER_OF_TOKENS) {
            LOG.error(tokens.countTokens() + " is a unexpected number of tokens");
        }

        // The first token minus its leading character is the device address; it identifies the
        // device and is also the first digest input.
        String deviceAddress = tokens.nextToken().substring(1);
        deviceId = getDeviceId(LegacyRecords.createDevice(id, deviceAddress));

        // the second token is not used
        tokens.nextToken();
        // The third token is not parsed as a time; it only feeds the id digest.
        String date = tokens.nextToken();

        // Each remaining token is matched by prefix and its value is the text after the first '='.
        // For example, "sbp=120" gives pos 3 and the value "120". Without '=', indexOf returns -1
        // and substring(0) keeps the whole token. Tokens with an unknown prefix are skipped, and a
        // repeated key overwrites the earlier value.
        while (tokens.hasMoreTokens()) {
            String curr = tokens.nextToken();

            if (curr.startsWith(SYSTOLIC_LEGACY)) {
                int pos = curr.indexOf("=");

                String sys = curr.substring(pos + 1, curr.length());
                values.putString(SYSTOLIC, sys);
                sources.putString(SYSTOLIC, SyncContract.SourceType.NFC.name());
                units.putString(SYSTOLIC, DEFAULT_UNIT_BP.name());
                deviceIds.putInt(SYSTOLIC, deviceId);
            } else if (curr.startsWith(DIASTOLIC_LEGACY)) {
                int pos = curr.indexOf("=");

                String dia = curr.substring(pos + 1, curr.length());
                values.putString(DIASTOLIC, dia);
                sources.putString(DIASTOLIC, SyncContract.SourceType.NFC.name());
                units.putString(DIASTOLIC, DEFAULT_UNIT_BP.name());
                deviceIds.putInt(DIASTOLIC, deviceId);
            } else if (curr.startsWith(HEART_RATE_LEGACY)) {
                int pos = curr.indexOf("=");

                String hr = curr.substring(pos + 1, curr.length());
                values.putString(HEART_RATE, hr);
                sources.putString(HEART_RATE, SyncContract.SourceType.NFC.name());
                units.putString(HEART_RATE, DEFAULT_UNIT_HEART_RATE.name());
                deviceIds.putInt(HEART_RATE, deviceId);
            } else if (curr.startsWith(ARTERIAL_PRESSURE_LEGACY)) {
                int pos = curr.indexOf("=");

                String avgPress = curr.substring(pos + 1, curr.length());
                values.putString(ARTERIAL_PRESSURE, avgPress);
                sources.putString(ARTERIAL_PRESSURE, SyncContract.SourceType.NFC.name());
                units.putString(ARTERIAL_PRESSURE, DEFAULT_UNIT_BP.name());
                deviceIds.putInt(ARTERIAL_PRESSURE, deviceId);
            }
        }

        // The stored timestamp is always the read time, marked GENERATED, and it gets no device id
        // entry, unlike the four pressure observations.
        Time time = new Time();
        time.setToNow();
        values.putString(ObservationCode.MDC_ATTR_TIME_ABS.name(), time.format3339(false));
        sources.putString(ObservationCode.MDC_ATTR_TIME_ABS.name(), SyncContract.SourceType.GENERATED.name());
        units.putString(ObservationCode.MDC_ATTR_TIME_ABS.name(), VendorDimension.MDC_DIM_VND_AIT_RFC3339.name());

        // The digest uses the tag's date token rather than the generated timestamp, so reading the
        // same tag again gives the same id even though the stored time differs.
        final Measurement msmt = Measurement.create(
                /* id */        IdGenerator.digest(
                                    deviceAddress,
                                    date,
                                    values.getString(SYSTOLIC),
                                    values.getString(DIASTOLIC),
                                    values.getString(HEART_RATE),
                                    values.getString(ARTERIAL_PRESSURE)
                                ),
                /* values */    values,
                /* sources */   sources,
                /* units */     units,
                /* deviceIds */ deviceIds,
                /* type */      MSMT_TYPE
        );
        msmts.add(msmt);

        return msmts;
    }

    /**
     * Builds one measurement per array element, each with systolic, diastolic, pulse and mean
     * pressure plus that element's own date; an empty array returns an empty set.
     */
    public static Collection<? extends Measurement> createFromSonyLibData(
                    BloodPressureData[] data, final NfcDevice nfcDevice) {

        int deviceId;
        Set<Measurement> measurements = new HashSet<>();

        LOG.debug("Creating measurements from Sony Lib data");

        deviceId = getDeviceId(nfcDevice);

        // A single Time instance is reused and re-set from each reading's date.
        Time time = new Time();

        Bundle values = new Bundle();
        Bundle sources = new Bundle();
        Bundle units = new Bundle();
        Bundle deviceIds = new Bundle();

        for (BloodPressureData msmt : data) {

            // The same four Bundles serve every reading, so they are cleared first to keep keys
            // from the previous reading out of this one.
            values.clear();
            sources.clear();
            units.clear();
            deviceIds.clear();

            values.putString(SYSTOLIC, Integer.toString(msmt.getSystolicPressure()));
            sources.putString(SYSTOLIC, SyncContract.SourceType.NFC.name());
            units.putString(SYSTOLIC, DEFAULT_UNIT_BP.name());
            deviceIds.putInt(SYSTOLIC, deviceId);

            values.putString(DIASTOLIC, Integer.toString(msmt.getDiastolicPressure()));
            sources.putString(DIASTOLIC, SyncContract.SourceType.NFC.name());
            units.putString(DIASTOLIC, DEFAULT_UNIT_BP.name());
            deviceIds.putInt(DIASTOLIC, deviceId);

            values.putString(HEART_RATE, Integer.toString(msmt.getPulseRate()));
            sources.putString(HEART_RATE, SyncContract.SourceType.NFC.name());
            units.putString(HEART_RATE, DEFAULT_UNIT_HEART_RATE.name());
            deviceIds.putInt(HEART_RATE, deviceId);

            values.putString(ARTERIAL_PRESSURE, Integer.toString(msmt.getMeanArterialPressure()));
            sources.putString(ARTERIAL_PRESSURE, SyncContract.SourceType.NFC.name());
            units.putString(ARTERIAL_PRESSURE, DEFAULT_UNIT_BP.name());
            deviceIds.putInt(ARTERIAL_PRESSURE, deviceId);

            // The reading's Calendar is turned into epoch milliseconds and then formatted as local
            // RFC 3339. Unlike the legacy path, this timestamp is NFC-sourced and carries the
            // device id.
            time.set(msmt.getDate().getTime().getTime());
            values.putString(ObservationCode.MDC_ATTR_TIME_ABS.name(), time.format3339(false));
            sources.putString(ObservationCode.MDC_ATTR_TIME_ABS.name(), SyncContract.SourceType.NFC.name());
            units.putString(ObservationCode.MDC_ATTR_TIME_ABS.name(), VendorDimension.MDC_DIM_VND_AIT_RFC3339.name());
            deviceIds.putInt(ObservationCode.MDC_ATTR_TIME_ABS.name(), deviceId);

            // A null nfcDevice contributes "" as the device part. Here the timestamp comes last in
            // the digest, while in createFrom2a35 it comes second.
            final String id = IdGenerator.digest(
                                        nfcDevice == null
                                            ? ""
                                            : nfcDevice.getDeviceId(),
                                        values.getString(SYSTOLIC),
                                        values.getString(DIASTOLIC),
                                        values.getString(HEART_RATE),
                                        values.getString(ARTERIAL_PRESSURE),
                                        values.getString(ObservationCode.MDC_ATTR_TIME_ABS.name())
                                    );

            final Measurement m = Measurement.create(
                    /* id */        id,
                    /* values */    values,
                    /* sources */   sources,
                    /* units */     units,
                    /* deviceIds */ deviceIds,
                    /* type */      MSMT_TYPE
            );

            // The set relies on Measurement equality; when an equal measurement is already
            // present, the new one is logged and dropped.
            if (!measurements.add(m)) {
                LOG.warn("Msmt: " + id +  " has already been in the set of read msmts");
            }

        }

        LOG.debug("All BP msmts created");
        return measurements;
    }

    /**
     * Collects observations from successive addAttribute calls into shared bundles. build turns
     * their current contents into one Measurement and clears them, so the next build starts empty.
     * isComplete reports true once two attributes have been added.
     */
    public static final class X73Builder implements MeasurementBuilder {

        /**
         * Package-private and keyed by observation code; their contents persist across
         * addAttribute calls until build clears them.
         */
        Bundle values = new Bundle();
        Bundle sources = new Bundle();
        Bundle units = new Bundle();
        Bundle deviceIds = new Bundle();

        private final NfcDevice device;
        private final Agent source;
        private final int deviceId;

        /**
         * Counts addAttribute calls since construction, not individual measures; build does not
         * reset it.
         */
        private int measureCount = 0;

        private final Set<Measurement> measurements = new HashSet<>();

        /**
         * Reads the device identity from the agent's MDS. The serial bytes, hex-encoded, and the
         * model number form the X73 device whose id tags every observation. Attribute 2349 is read
         * as a ProductionSpec and its entries are only logged.
         */
        private X73Builder(final Agent source) {
            this.source = source;

             IMDS_Handler mdsHandler =  this.source.mdsHandler;
            LOG.debug("mdsHandler: " + mdsHandler);

            DIM mds =  mdsHandler.getMDS();
            LOG.debug("MDS: " + mds);

            // attribute 2436 holds the raw id bytes, 2344 the system model
            byte[] serialNumber = (byte[])mds.getAttribute(2436).getAttributeType();
            SystemModel systemModel = (SystemModel)this.source.mdsHandler.getMDS().getAttribute(2344).getAttributeType();

            device = X73DeviceInfo.create(
                    HexDumper.toHex(serialNumber),
                    new String(systemModel.getModel_number())
            );

            deviceId = MeasurementHelper.getDeviceId(device);

            ProductionSpec specs = (ProductionSpec) this.source.mdsHandler.getMDS().getAttribute(2349).getAttributeType();

            // Each entry's spec type, component id and text are logged with their index; nothing
            // from them is kept.
            List<ProdSpecEntry> prodSpecEntries = specs.getValue();

            int count = 0;
            for (ProdSpecEntry entry : prodSpecEntries) {
                LOG.debug("ProdSpec[{}] - spec type: {}", count, entry.getSpec_type());
                LOG.debug("ProdSpec[{}] - cmp id: {}", count, entry.getComponent_id().getValue().getValue());
                LOG.debug("ProdSpec[{}] - prod spec : {}", count, new String(entry.getProd_spec()));

                count++;
            }
        }

        @Override
        public MeasurementBuilder addAttribute(Attribute attr) {
            measureCount++;

            List<IMeasure> measures =  (List<IMeasure>) attr.getMeasures();
            LOG.debug("Measures: " + measures + " size: " + measures.size());

            for (IMeasure iMeasure : measures ) {
                LOG.debug("MeasureType: " + iMeasure.getMeasureType());

                if (2677 == iMeasure.getMeasureType()) {
                    LOG.debug("We got a compound measure -> SYS,DIA,MAP");

                    // count is the position in the array: 0 is systolic, 1 diastolic, 2 mean
                    // pressure. A fourth element or later is logged and skipped, and a two-element
                    // array fills only systolic and diastolic.
                    int count = 0;
                    for (IValueMeasure m : (List<IValueMeasure>) (List) ((IMeasureArray) iMeasure).getList()) {
                        LOG.debug("iMeasure: " + m + " type: " + m.getMeasureType() + " class: " + m.getClass().getName());
                        switch (count) {
                            case 0:
                                values.putString(SYSTOLIC, StringUtils.stripTrailingZero(Double.toString(m.getFloatType())));
                                sources.putString(SYSTOLIC, SyncContract.SourceType.NFC.name());
                                units.putString(SYSTOLIC, DEFAULT_UNIT_BP.name());
                                deviceIds.putInt(SYSTOLIC, deviceId);
                                break;
                            case 1:
                                values.putString(DIASTOLIC, StringUtils.stripTrailingZero(Double.toString(m.getFloatType())));
                                sources.putString(DIASTOLIC, SyncContract.SourceType.NFC.name());
                                units.putString(DIASTOLIC, DEFAULT_UNIT_BP.name());
                                deviceIds.putInt(DIASTOLIC, deviceId);
                                break;
                            case 2:
                                values.putString(ARTERIAL_PRESSURE, StringUtils.stripTrailingZero(Double.toString(m.getFloatType())));
                                sources.putString(ARTERIAL_PRESSURE, SyncContract.SourceType.NFC.name());
                                units.putString(ARTERIAL_PRESSURE, DEFAULT_UNIT_BP.name());
                                deviceIds.putInt(ARTERIAL_PRESSURE, deviceId);
                                break;
                            default:
                                LOG.warn("Too much information in this compound measure - ignoring");
                        }
                        count++;
                    }
                } else if (2636 == iMeasure.getMeasureType()) {
                    LOG.debug("We got a basic measure -> HR");
                    LOG.debug("Value:" + ((IValueMeasure) iMeasure).getFloatType());

                    values.putString(HEART_RATE, StringUtils.stripTrailingZero(Double.toString(((IValueMeasure) iMeasure).getFloatType())));
                    sources.putString(HEART_RATE, SyncContract.SourceType.NFC.name());
                    units.putString(HEART_RATE, DEFAULT_UNIT_HEART_RATE.name());
                    deviceIds.putInt(HEART_RATE, deviceId);

                } else if (2448 == iMeasure.getMeasureType()) {
                    LOG.debug("We got a date time abs -> timestamp");
                    LOG.debug("Value: " + ((IDateMeasure) iMeasure).getTimeStamp().getTime());

                    IDateMeasure measure = (IDateMeasure) iMeasure;
                    // The first timestamp wins until build clears the bundles, so a later
                    // timestamp in the same cycle is dropped.
                    if (values.containsKey(ObservationCode.MDC_ATTR_TIME_ABS.name())) {
                        LOG.info("Ignoring additional timestamp information -> we already received one previously");
                    } else {
                        Time time = new Time();
                        time.set(measure.getTimeStamp().getTime());
                        values.putString(ObservationCode.MDC_ATTR_TIME_ABS.name(), time.format3339(false));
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
            final Measurement measurement = Measurement.create(
                    /* id */        IdGenerator.digest(
                                        device.getDeviceId(),
                                        values.getString(SYSTOLIC),
                                        values.getString(DIASTOLIC),
                                        values.getString(HEART_RATE),
                                        values.getString(ARTERIAL_PRESSURE),
                                        values.getString(ObservationCode.MDC_ATTR_TIME_ABS.name())
                                    ),
                    /* values */    values,
                    /* sources */   sources,
                    /* units */     units,
                    /* deviceIds */ deviceIds,
                    /* type */      MSMT_TYPE
            );
            LOG.debug("Measurement: " + measurement);
            measurements.add(measurement);

            clearBundles();

            return measurement;
        }

        @Override
        public boolean isComplete() {
            // Depends only on the call count, not on whether pressures or a timestamp were
            // actually received.
            return measureCount >=2;
        }

        private void clearBundles() {
            this.values.clear();
            this.sources.clear();
            this.units.clear();
            this.deviceIds.clear();
        }
    }

    /**
     * The only way to get an X73Builder, since its constructor is private; the agent's MDS is read
     * immediately and must already be available.
     */
    public static MeasurementBuilder createX73Builder(final Agent source) {
        LOG.debug("creating X73 builder");
        return new X73Builder(source);
    }

    /**
     * Null gives false; otherwise both systolic and diastolic must be present.
     */
    public static boolean isCompatible(final Measurement msmt) {
        if (msmt == null)
            return false;

        return msmt.containsAllObservation(REQUIRED_OBS);
    }

    @Override
    public MeasurementLogData getMeasurementLogData(Map<String, Observation> msmEntry) {
        boolean hasHR = msmEntry.containsKey(HEART_RATE);
        CharSequence bpLog = Html.fromHtml(
                AppContext.getContext().getResources().getString(
                        R.string.obs_log_bp,
                        msmEntry.get(SYSTOLIC).value,
                        msmEntry.get(DIASTOLIC).value,
                        Dimension.valueOf(msmEntry.get(DIASTOLIC).unit).getLabel(),
                        msmEntry.containsKey(HEART_RATE) ? msmEntry.get(HEART_RATE).value : "",
                        msmEntry.containsKey(HEART_RATE) ? Dimension.valueOf(msmEntry.get(HEART_RATE).unit).getLabel() : ""
                ).trim());
        return new MeasurementLogData(MSMT_TYPE, bpLog);
    }

    /**
     * Immutable reading parsed from a raw byte record, with a timestamp and four pressure or pulse
     * values.
     */
    public static class BloodpressureValue implements Parcelable{
        private final Date date;
        private final int sys;
        private final int dia;
        private final int map;
        private final int hr;

        /**
         * The record's month counts from 1 while GregorianCalendar counts from 0, so a month byte
         * of 3 becomes calendar month 2.
         */
        private static final int ZERO_BASED_MONTH_ADDITION = 1;
        private static SimpleDateFormat sDF = new SimpleDateFormat("dd.MM.yy hh:mm:ss", Locale.GERMAN);


        /**
         * Byte 1 is the century and byte 2 the year within it (year = century*100 + year byte);
         * bytes 3 to 7 hold month, day, hour, minute and second; bytes 9 to 12 hold sys, dia, map
         * and hr; bytes 0 and 8 are not read. An array shorter than 13 throws
         * ArrayIndexOutOfBoundsException. Date fields are read as signed bytes.
         */
        public BloodpressureValue(byte[] data) {
            int year = data[1] * 100  + data[2];
            int month = data[3] - ZERO_BASED_MONTH_ADDITION;
            int day = data[4];

            int hour = data[5];
            int minute = data[6];
            int second = data[7];

            // Built in the default time zone; GregorianCalendar is lenient by default, so
            // out-of-range fields roll over instead of failing.
            date = new GregorianCalendar(year, month, day, hour, minute, second).getTime();

            // Masking reads each byte as unsigned 0 to 255, so 0xC8 gives 200 instead of the
            // signed -56.
            sys = data[9] & 0xFF;
            dia = data[10] & 0xFF;
            map = data[11] & 0xFF;
            hr = data[12] & 0xFF;
        }

        public Date getDate() {
            return date;
        }

        public int getDia() {
            return dia;
        }

        public int getHr() {
            return hr;
        }

        public int getMap() {
            return map;
        }

        public int getSys() {
            return sys;
        }

        @Override
        public String toString() {
            // map is not included in this text.
            return String.format(Locale.US,
                "%s - Sys: %d Dia: %d Puls: %d",
                    sDF.format(date), sys, dia, hr);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Written as date millis, sys, dia, map, hr; any reader of the parcel must consume
            // them in this order.
            dest.writeLong(date.getTime());
            dest.writeInt(sys);
            dest.writeInt(dia);
            dest.writeInt(map);
            dest.writeInt(hr);
        }

        /**
         * Parcelable requires this static CREATOR to rebuild instances, and its reads must follow
         * the order used in writeToParcel.
         */
        public static final Parcelable.Creator<BloodpressureValue> CREATOR = new BloodpressureValueCreator();
    }
}
