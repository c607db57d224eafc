/*
 * Imports measurements recorded by another app, reading them through that app's content provider.
 * getKnownMeasurementRemoteId reads the last sequence number stored for a device and package pair.
 * retrieveFromPackage loads one remote measurement's observation rows into RemoteObservationData
 * and writes them into an ObservationBundles container. It then adds the absolute time and any
 * remote configuration, and builds a Measurement tagged with device and package.
 * RemoteObservationData must be used in the order loadObservations, setSequenceNumber, writeTo,
 * because writeTo stamps every entry with the sequence number set before it, or -1 if none was
 * set.
 */
package at.ac.valvorix.commons.measurement.measurementhelpers;

import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import at.ac.valvorix.commons.ble.provider.LastKnownContract.LastKnownColumns;
import at.ac.valvorix.commons.measurement.Measurement;
import at.ac.valvorix.commons.thirdparty.config.RemoteConfig;
import at.ac.valvorix.commons.thirdparty.config.RemoteMeasurementInfo;

import app.bradatec.config.AppContext;
import app.net.impl.HexCodec;
import app.nomenclature.Dimension;
import app.nomenclature.ObservationCode;
import app.nomenclature.VendorAttribute;
import app.nomenclature.VendorDimension;
import app.sync.model.SyncContract.SourceType;

import co.nstant.in.cbor.CborBuilder;
import co.nstant.in.cbor.CborEncoder;
import co.nstant.in.cbor.CborException;
import co.nstant.in.cbor.builder.ArrayBuilder;
import co.nstant.in.cbor.model.DataItem;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class RemoteMeasurementHelper extends MeasurementHelper {
    private static final Logger LOG = LoggerFactory.getLogger(RemoteMeasurementHelper.class);

    /**
     * The columns read from each observation row; loadObservations looks up each one by name.
     */
    private static final String[] REMOTE_OBS_PROJECTION = new String[] {
            "timestamp",
            "type",
            "value",
            "unit"
    };

    /**
     * Joins address and package with a colon, e.g. dev and pkg give dev:pkg. The result serves as
     * the last-known URI path segment and as the device address meta value.
     */
    private static final String META_DEVICE_ADDRESS = "%s:%s";
    private static final String OBS_ORDER_BY_TIMESTAMP_ASC = "timestamp ASC";
    private static final String REMOTE_OBS_MSMT_ID_SELECTION = "measurement_id == ?";

    /**
     * Returns SEQUENCE_NUMBER from the first row for the combined key. It returns null when the
     * package name is empty or no row exists. Query errors propagate after the finally block
     * closes the cursor.
     */
    public static Long getKnownMeasurementRemoteId(String deviceAddr, String packageName) {
        Cursor cursor = null;
        Long counter = null;

        try {
            if(!TextUtils.isEmpty(packageName)) {
                Uri uri = LastKnownColumns.LAST_KNOWN_URI.buildUpon()
                        .appendPath(String.format(Locale.US, META_DEVICE_ADDRESS, deviceAddr, packageName))
                        .build();
                cursor = AppContext.getContext().getContentResolver().query(
                        uri,
                        new String[]{"SEQUENCE_NUMBER"},
                        null, null, null);

                if(cursor.moveToNext()) {
                    counter = cursor.getLong(0);
                } else {
                    LOG.info("No known remote msmt id found for package: {}", packageName);
                }
            } else {
                LOG.warn("getKnownMeasurementRemoteId: No known remote Id found for undefined authority (NULL)");
            }
        } catch (Exception e) {
            throw e;
        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }

        LOG.debug("getKnownMeasurementRemoteId: {}", counter);
        return counter;
    }

    public static Measurement retrieveFromPackage(String deviceAddress, String packageName, RemoteMeasurementInfo msmtInfo) {
        LOG.debug("Retrieving remote msmt {} from {}", msmtInfo.sequenceNumber, packageName);

        ObservationBundles msmtValues = new ObservationBundles();
        // This one int from getDeviceId is stamped on every bundle entry written below, including
        // the time and config entries.
        int remoteMsmtSeqNumInt = MeasurementHelper.getDeviceId(packageName);
        RemoteObservationData remoteObs = RemoteObservationData.loadObservations(packageName, msmtInfo);

        // Every row with a recognized type gets a values list before its value is parsed. An empty
        // map therefore means no row had a known type, the query was denied, or no cursor came
        // back.
        if(!remoteObs.values.isEmpty()) {
            remoteObs.setSequenceNumber(remoteMsmtSeqNumInt);
            remoteObs.writeTo(msmtValues);
        } else {
            LOG.warn("No observations found for remote measurement {} in package {}", msmtInfo.sequenceNumber, packageName);
        }


        Measurement msmt = null;
        // A Measurement is built only when at least one entry was written; otherwise the method
        // returns null.
        if(msmtValues.values.size() > 0) {
            // Adds the remote measurement time as an absolute-time observation, using the
            // timestamp string as given and RFC 3339 as its unit.
            msmtValues.put(ObservationCode.MDC_ATTR_TIME_ABS.toString(), msmtInfo.timestamp, VendorDimension.MDC_DIM_VND_AIT_RFC3339.toString(), SourceType.NFC.toString(), remoteMsmtSeqNumInt);

            // extend measurement with additional information from the remote config
            RemoteConfig config = RemoteConfig.retrieve(packageName, msmtInfo.configId);
            LOG.debug("Got remote config: {}", config);
            if (config != null) {
                config.addTo(msmtValues, remoteMsmtSeqNumInt);
            }

            msmt = Measurement.create(msmtInfo.uuid, msmtValues.values, msmtValues.summaries, msmtValues.units, msmtValues.codes, deviceAddress);

            msmt.putMeta("at.ac.valvorix.commons.measurement.Measurement.META_DEVICE_ADDRESS", String.format(Locale.US, META_DEVICE_ADDRESS, deviceAddress, packageName));
            // The long sequence number is narrowed to int for the meta entry, so values outside
            // int range wrap.
            msmt.putMeta("at.ac.valvorix.commons.measurement.Measurement.META_SEQUENCE_NUMBER", Long.valueOf(msmtInfo.sequenceNumber).intValue());

            LOG.debug("Remote measurement result created locally: {}", msmt);
        } else {
            LOG.warn("Won't create a {} measurement with only NULL values", deviceAddress);
        }

        return msmt;
    }


    /**
     * Collects the rows of one remote measurement, keyed by the enum name of their observation
     * code, and turns them into bundle entries.
     */
    private static final class RemoteObservationData {
        /**
         * Keeps the unit of the first row seen for each type; later rows with another unit do not
         * change it.
         */
        Map<String, String> units = new HashMap<>();
        /**
         * Holds a type's first absolute timestamp in ms until its second row arrives. It then
         * holds the gap between those two rows in seconds, which writeTo emits as the series
         * spacing.
         */
        Map<String, Long> firstTimestamps = new HashMap<>();
        Map<String, List<Number>> values = new HashMap<>();
        /**
         * Non-numeric values per type; a later raw value for the same type replaces the earlier
         * one.
         */
        Map<String, String> rawValues = new HashMap<>();
        private final String timestamp;
        private int sequenceNumber = -1;

        /**
         * A null or empty timestamp throws here, so every instance carries a non-empty timestamp.
         */
        private RemoteObservationData(String timestamp) {
            if(!TextUtils.isEmpty(timestamp)) {
                this.timestamp = timestamp;
            } else {
                throw new IllegalArgumentException("Must provide a timestamp for creating remote observation data");
            }
        }

        /**
         * Queries the package's observation URI for rows whose measurement_id equals the sequence
         * number, oldest first, and fills the maps from each row. A SecurityException is logged
         * and yields empty data instead of propagating.
         */
        static RemoteObservationData loadObservations(String packageName, RemoteMeasurementInfo msmtInfo) {
            Cursor remoteObsCursor = null;
            RemoteObservationData remoteObs = new RemoteObservationData(msmtInfo.timestamp);

            try {
                remoteObsCursor = AppContext.getContext().getContentResolver().query(
                        MdcDevSpecProfileVndAitHfCardioEbikeResult.getObservationContentUri(packageName),
                        REMOTE_OBS_PROJECTION,
                        REMOTE_OBS_MSMT_ID_SELECTION, new String[] {String.valueOf(msmtInfo.sequenceNumber)},
                        OBS_ORDER_BY_TIMESTAMP_ASC);
            } catch (SecurityException e) {
                LOG.error("Not allowed to retrieve remote observation data ", e);
            }

            // Parse raw observation data
            if (remoteObsCursor != null) {

                String type;
                Long firstTimestamp;
                String remoteObsValue;
                int timestampColIndex = remoteObsCursor.getColumnIndex("timestamp");
                int obsTypeColIndex = remoteObsCursor.getColumnIndex("type");
                int valueColIndex = remoteObsCursor.getColumnIndex("value");
                int unitColIndex = remoteObsCursor.getColumnIndex("unit");

                try {
                // The finally block closes the cursor even if parsing a row throws.
                while (remoteObsCursor.moveToNext()) {
                    type = null;
                    try {
                        // The type name is uppercased and tried first as ObservationCode, then as
                        // VendorAttribute. A name matching neither leaves type null, and the row
                        // is skipped.
                        type = ObservationCode.valueOf(remoteObsCursor.getString(obsTypeColIndex).toUpperCase(Locale.US)).toString();
                    } catch (IllegalArgumentException e) {
                        try {
                            type = VendorAttribute.valueOf(remoteObsCursor.getString(obsTypeColIndex).toUpperCase(Locale.US)).toString();
                        } catch (IllegalArgumentException ex) {
                            LOG.error("Will ignore {} since it is neither an Iso11073Observation nor AitObservation", remoteObsCursor.getString(obsTypeColIndex));
                        }
                    }

                    if (type != null) {
                        if (!remoteObs.units.containsKey(type)) {
                            remoteObs.units.put(type, remoteObsCursor.getString(unitColIndex));
                        }
                        if (!remoteObs.firstTimestamps.containsKey(type)) {
                            remoteObs.firstTimestamps.put(type, remoteObsCursor.getLong(timestampColIndex));
                        } else {
                            firstTimestamp = remoteObs.firstTimestamps.get(type);
                            // Example: a first row at 90,000,000 ms is stored as is. A second row
                            // at 90,005,000 replaces it with 5, the gap in seconds. Since 5 is
                            // below one day in ms, later rows leave it alone. A first timestamp at
                            // or below one day in ms is never converted.
                            if (firstTimestamp > TimeUnit.DAYS.toMillis(1)) {
                                remoteObs.firstTimestamps.put(type,
                                        TimeUnit.SECONDS.convert((remoteObsCursor.getLong(timestampColIndex) - firstTimestamp), TimeUnit.MILLISECONDS));
                            }
                        }
                        if (!remoteObs.values.containsKey(type)) {
                            LOG.debug("Initializing values list for: {}", type);
                            remoteObs.values.put(type, new ArrayList<Number>());
                        }

                        remoteObsValue = remoteObsCursor.getString(valueColIndex);

                        try {
                            // Numeric text is added to the series as a Double. Text that
                            // Double.valueOf rejects goes to rawValues, and the list created above
                            // stays in the map.
                            remoteObs.values.get(type).add(Double.valueOf(remoteObsValue));
                        } catch (NumberFormatException e) {
                            // value seems to be not numeric -> just store it as it is
                            LOG.debug("{} ({}) is not a number - will store it as raw value", remoteObsValue, type);
                            remoteObs.rawValues.put(type, remoteObsValue);
                        }
                    }
                }
                } finally {
                    remoteObsCursor.close();
                }
            }

            return remoteObs;
        }

        /**
         * Writes one bundle entry per type in values, then one per raw value. Each entry carries
         * the type's first unit (replaced by the CBOR unit for series), NFC as source and the
         * stored sequence number.
         */
        public void writeTo(ObservationBundles msmtData) {
            if(!TextUtils.isEmpty(timestamp)) {
                // numeric values: single values or CBOR time series
                for (Map.Entry<String, List<Number>> pair : values.entrySet()) {
                    String key = pair.getKey();
                    // A single sample is stored as its plain number text, e.g. a Double of 72
                    // becomes 72.0.
                    if(pair.getValue().size() == 1) {
                        // store value directly - not as series
                        LOG.debug("{} contains exactly 1 value -> will save as value not as series", key);
                        msmtData.put(key, pair.getValue().get(0).toString(), units.get(key), SourceType.NFC.toString(), sequenceNumber);
                    } else {
                        // store series as CBOR
                        LOG.debug("Creating CBOR time series for {}", key);
                        // Any other count becomes a CBOR array of timestamp, unit, [spacing,
                        // seconds unit] and [samples as doubles]. This includes zero, for a type
                        // whose rows were all non-numeric.
                        CborBuilder builder = new CborBuilder();

                        ArrayBuilder<CborBuilder> array = builder.startArray();
                        array.add(timestamp);
                        array.add(units.get(key));

                        ArrayBuilder<ArrayBuilder<CborBuilder>> innerArray = array.startArray();
                        // firstTimestamps has a key for every key in values, because both are
                        // filled for each recognized row, so this lookup does not return null.
                        innerArray.add(firstTimestamps.get(key).longValue());
                        innerArray.add(Dimension.MDC_DIM_S.toString());
                        innerArray.end();

                        innerArray = array.startArray();
                        for(Number n: pair.getValue()) {
                            innerArray.add(n.doubleValue());
                        }
                        innerArray.end();

                        array.end();

                        List<DataItem> cbor = builder.build();
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        CborEncoder encoder = new CborEncoder(baos);
                        try {
                            encoder.encode(cbor);
                            // The encoded bytes are stored as hex text, with the fixed-interval
                            // CBOR time-series unit in place of the observation's own unit.
                            String cborString = new String(HexCodec.encodeHex(baos.toByteArray()));
                            LOG.debug("{} CBOR '{}'", key, cborString);
                            msmtData.put(key, cborString, VendorDimension.MDC_DIM_VND_AIT_CBOR_TS_FIX.toString(), SourceType.NFC.toString(), sequenceNumber);
                        } catch (CborException e) {
                            // On an encoding failure this type is left out, and the loop continues
                            // with the next type.
                            LOG.error("Invalid CBOR while creating msmt - won't add " + key, e);
                        }
                    }
                }

                // parsed raw string values
                for(Map.Entry<String, String> dataEntry: rawValues.entrySet()) {
                    // Raw strings are put after the numeric entries, under the same key whenever a
                    // type had both kinds of value.
                    LOG.debug("{} -> '{}'", dataEntry.getKey(), dataEntry.getValue());
                    msmtData.put(dataEntry.getKey(), dataEntry.getValue(), units.get(dataEntry.getKey()), SourceType.NFC.toString(), sequenceNumber);
                }
            } else {
                throw new IllegalStateException("Must provide a measurement timestamp to write the remote observation data to a measurement container");
            }
        }

        void setSequenceNumber(int sequenceNumber) {
            // Must be called before writeTo; otherwise entries are written with -1.
            this.sequenceNumber = sequenceNumber;
        }
    }
}
