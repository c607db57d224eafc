package at.ac.valvorix.commons.measurement;

import android.content.ContentValues;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.text.format.Time;

import at.ac.valvorix.commons.ble.provider.LastKnownContract;
import at.ac.valvorix.commons.droid.sntp.Clock;
import at.ac.valvorix.commons.droid.util.IdGenerator;
import at.ac.valvorix.diabcare.persistence.ObservationContract;
import at.ac.valvorix.commons.measurement.measurementhelpers.MdcDevSpecProfileBp;
import at.ac.valvorix.commons.measurement.measurementhelpers.MdcDevSpecProfileGlucose;
import at.ac.valvorix.commons.measurement.measurementhelpers.MdcDevSpecProfileScale;
import at.ac.valvorix.commons.measurement.measurementhelpers.MdcDevSpecProfileVndAitActivity;
import at.ac.valvorix.commons.measurement.measurementhelpers.MdcDevSpecProfileVndAitStepcounter;
import at.ac.valvorix.commons.measurement.measurementhelpers.MdcDevSpecProfileVndAitVoice;
import at.ac.valvorix.commons.measurement.measurementhelpers.MdcDevSpecProfileVndAitWellbeing;
import at.ac.valvorix.commons.measurement.measurementhelpers.MeasurementHelper;

import app.device.DeviceInfo;
import app.bradatec.config.AppContext;
import app.bradatec.config.BuildInfo;
import app.nomenclature.ObservationCode;
import app.nomenclature.VendorSpecProfile;
import app.sync.model.SyncContract;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A parcelable measurement consisting of observations together with their source, unit and device
 */
public class Measurement implements Parcelable {

    /**
     * Meta field: device hardware address from which the measurement was received
     */
    public static final String META_DEVICE_ADDRESS = "at.ac.valvorix.commons.measurement.Measurement.META_DEVICE_ADDRESS";
    /**
     * Meta field: sequence number of the received measurement
     */
    public static final String META_SEQUENCE_NUMBER = "at.ac.valvorix.commons.measurement.Measurement.META_SEQUENCE_NUMBER";

    private static final Logger LOG = LoggerFactory.getLogger(Measurement.class);
    private static final Collection<String> EMPTY_IF_ONLY = Arrays.asList(ObservationCode.MDC_ATTR_TIME_ABS.name(), MeasurementHelper.REFERENCE);

    public static final String EXTRA_MSMT_CONTAINER_ID = Measurement.class.getName() + ".EXTRA_MSMT_CONTAINER_ID";

    public static final Creator<Measurement> CREATOR = new MeasurementCreator();

    private final String msmtUuid;
    private final Bundle observationSource;
    private final Bundle observationUnit;
    private final long tsCreation;
    /**
     * Meta information during processing of measurements not interesting for permanent storage
     */
    final Bundle mMetaData;
    private final Bundle observationDevice;
    private final Bundle observations;

    private String type;
    private SyncContract.ReviewAction mValidity;

    /**
     * IMPORTANT: always use <code>
     * <p>
     * Measurement.create() </code> unless you know what you are going.
     * <p>
     * A measurement can also be constructed by the Android Parcelable mechanism. All data fields should be set together with this constructor as to avoid the
     * measurement missing data when it isn't fully constructed.
     */

    Measurement(String msmtUuid, long tsCreation, Bundle observations, Bundle observationSrc, Bundle observationUnit, Bundle observationDevice, String type) {
        if (msmtUuid == null || msmtUuid.length() == 0) {
            throw new IllegalArgumentException("Must not create a measurement without an ID");
        }

        if (TextUtils.isEmpty(type)) {
            throw new IllegalArgumentException("Must provide a valid measurement type");
        }

        // keep own copies of the given bundles
        this.observations = (Bundle) observations.clone();
        this.observationSource = (Bundle) observationSrc.clone();
        this.observationUnit = (Bundle) observationUnit.clone();
        this.observationDevice = (Bundle) observationDevice.clone();
        this.msmtUuid = msmtUuid;
        this.tsCreation = tsCreation;

        this.type = type;
        mValidity = SyncContract.ReviewAction.ACCEPT;
        mMetaData = new Bundle();
    }

    private Measurement(String msmtUUID) {
        this.msmtUuid = msmtUUID;
        this.observations = null;
        this.observationSource = null;
        this.observationUnit = null;
        this.observationDevice = null;
        this.tsCreation = -1;
        mMetaData = new Bundle();
    }

    /**
     * Edit or delete an existing, or create a new observation. If the specified observation <code>key</code> is already present, it will be replaced the
     * specified <code>value</code>.
     *
     * @param key      the key identifier of the observation to add or edit
     * @param value    the <code>non-null</code> vale associated to the specified <code>key</code> If the <code>value</code> is <code>null</code> or empty string,
     *                 <code>removes</code> the specified <code>key</code> if available.
     * @param modeSrc  the modality of the observation taking
     * @param valueCtx string describing the context of the measured <code>value</code>, e.g., the preprandial id, the insulin type, etc...
     * @throws IllegalArgumentException if a new observation is added with a missing key, modality or context
     */
    public void updCreaDelObservation(String key, String value, SyncContract.SourceType modeSrc, String valueCtx) {
        if (value == null || value.isEmpty()) {
            // Remove this key only if existing
            deleteObservation(key);
        } else {
            if (!observations.containsKey(key)) {
                // Must create a new observation
                addObservation(key, value, modeSrc, valueCtx);
            } else if (!value.equals(observations.getString(key))) {
                // Edit and update with new observation value
                observations.putString(key, value);
                // Also override measurement's source if it is a local measurement / editing
                if (getSource(key) == SyncContract.SourceType.NFC) {
                    // Edit of observation measurement through NFC
                    setObservationModality(key, SyncContract.SourceType.NFC_EDIT);
                } else if (getSource(key) == SyncContract.SourceType.GENERATED) {
                    // Edit of generated observation for review
                    setObservationModality(key, SyncContract.SourceType.MANUAL);
                }
            }
        }
    }

    /**
     * Delete observation with specified <code>key</code>
     *
     * @param key the key identifier of the observation to delete
     */
    private void deleteObservation(String key) {
        this.observations.remove(key);
        this.observationSource.remove(key);
        this.observationUnit.remove(key);
        this.observationDevice.remove(key);
    }

    /**
     * Add a new observation for device, modality, unit, and value
     *
     * @param key      the key identifier of the observation to add
     * @param value    the <code>non-null</code> vale associated to the specified <code>key</code>
     * @param modeSrc  the modality of the observation taking
     * @param valueCtx string describing the context of the measured <code>value</code>, e.g., the preprandial id, the insulin type, etc...
     * @throws IllegalArgumentException if any of the arguments is null
     */
    private void addObservation(final String key, String value, final SyncContract.SourceType modeSrc, String valueCtx) {
        if (key != null && value != null && modeSrc != null && valueCtx != null) {
            observations.putString(key, value);
            setObservationModality(key, modeSrc != null ? modeSrc : SyncContract.SourceType.MANUAL);
            valueCtx = valueCtx == null ? "" : valueCtx;
            observationUnit.putString(key, valueCtx);

            if (modeSrc == SyncContract.SourceType.MANUAL || modeSrc == SyncContract.SourceType.GENERATED) {
                LOG.trace("Adding device id for manually entered/generated observation: " + key);
                observationDevice.putInt(key, MeasurementHelper.getDeviceId(DeviceInfo.defaultDevice));
            }
        } else {
            throw new IllegalArgumentException("Key is not available in observations");
        }
    }

    /**
     * Set the modality of the specified <code>key</code> to (overwrite existing one)
     * <p>
     * similar to {@link #updCreaDelObservation(String, String, SyncContract.SourceType, String)}
     *
     * @param key the key of the obervation to set the modality
     * @throws IllegalArgumentException if the key is not available in the observations
     */
    private void setObservationModality(String key, app.sync.model.SyncContract.SourceType modeSrc) {
        if (observations.containsKey(key)) {
            observationSource.putString(key, modeSrc.name());
        } else {
            throw new IllegalArgumentException("Key is not available in observations");
        }
    }

    public static Measurement create(String uuid, Bundle observations, Bundle observationSource, Bundle observationUnit, Bundle observationDevice,
                                     String msmtType) {
        if (!observations.keySet().equals(observationSource.keySet())) {
            throw new IllegalArgumentException("The keys of observation and status have to be equal");
        }

        if (!observations.keySet().containsAll(observationUnit.keySet())) {
            throw new IllegalArgumentException("Not all keys of units are contained as keys in observation");
        }

        Measurement m = new Measurement(uuid, Clock.now(), //
                // NOTE: the caller can't set the creation time - the current clock time is taken
                observations, observationSource, observationUnit, observationDevice, msmtType);

        return m;
    }

    /**
     * Creates an undefined measurement only with a comparable identification.
     *
     * @return an undefined measurement
     */
    public static Measurement createComparable(String id) {
        return new Measurement(id);
    }

    /**
     * Creates an empty measurement with given type
     */
    public static Measurement createEmpty(String msmtType) {
        return create(IdGenerator.randomId(), new Bundle(), new Bundle(), new Bundle(), new Bundle(), msmtType);
    }

    private void doPersist(SyncContract.ReviewAction validity) {
        if (validity == null) {
            throw new IllegalArgumentException("Must provide a validity status when persisting a measurement");
        }

        performWellKnownMsmtsBasicValidation();

        final String msmtUuid = getMsmtUuid();
        long now = new Date().getTime();

        final List<ContentValues> contentValues = new ArrayList<>();
        ContentValues values = new ContentValues();
        values.put("msmt_uuid", msmtUuid);
        values.put("msmt_type", type != null ? type.toString() : VendorSpecProfile.MDC_DEV_SPEC_PROFILE_VND_AIT_UNKNOWN.name().toString());
        values.put("valid", validity.name());
        values.put("sync_status", SyncContract.SyncStatus.NEW.name());
        values.put("ts_store", now);
        values.put("sync_result", "");
        values.put("date_time", observations.getString(ObservationCode.MDC_ATTR_TIME_ABS.name()));
        contentValues.add(values);

        Set<String> allKeys = observations.keySet();
        for (String obsKey : allKeys) {
            values = new ContentValues();
            values.put("key", obsKey);
            values.put("value", getValue(obsKey));
            values.put("unit", getUnit(obsKey));
            values.put("mode", getSource(obsKey).name());
            values.put("device_id", getDevice(obsKey));
            contentValues.add(values);
        }

        AppContext.getContext().getContentResolver().bulkInsert(ObservationContract.ObservationEntry.CONTENT_URI, //
                contentValues.toArray(new ContentValues[contentValues.size()]));

        rememberLastSequenceNumber();
    }

    /**
     * @param msmts a list of measurements
     * @return Extract from a list of measurements the most recent
     */
    public static ArrayList<Measurement> getLatest(final ArrayList<Measurement> msmts) {
        if (msmts.isEmpty()) {
            return msmts;
        }

        Collections.sort(msmts, getTimestampComparator());

        ArrayList<Measurement> res = new ArrayList<Measurement>();
        // We simply take the last measurement as the most recent one
        res.add(msmts.get(msmts.size() - 1));
        return res;
    }

    /**
     * @return a comparator which does basic comparison - more advanced comparisons might not make any sense in combination with the timestamp comparator.
     * For example comparing first by device id and then by timestamp breaks the comparator contract if the requirements aren't matching
     */
    public static Comparator<? super Measurement> getTimestampComparator() {
        return new TimestampComparator();
    }

    private void performWellKnownMsmtsBasicValidation() {
        Boolean isCompatible;

        if (type == null) {
            LOG.warn("We cannot perform validation of a unknown profile - no msmt type set");
            isCompatible = true;
        } else if (MdcDevSpecProfileBp.MSMT_TYPE.equals(type)) {
            isCompatible = MdcDevSpecProfileBp.isCompatible(this);
        } else if (MdcDevSpecProfileVndAitActivity.MSMT_TYPE.equals(type)) {
            isCompatible = MdcDevSpecProfileVndAitActivity.isCompatible(this);
        } else if (MdcDevSpecProfileGlucose.MSMT_TYPE.equals(type)) {
            isCompatible = MdcDevSpecProfileGlucose.isCompatible(this);
        } else if (MdcDevSpecProfileVndAitStepcounter.MSMT_TYPE.equals(type)) {
            isCompatible = MdcDevSpecProfileVndAitStepcounter.isCompatible(this);
        } else if (MdcDevSpecProfileVndAitVoice.MSMT_TYPE.equals(type)) {
            isCompatible = MdcDevSpecProfileVndAitVoice.isCompatible(this);
        } else if (MdcDevSpecProfileScale.MSMT_TYPE.equals(type)) {
            isCompatible = MdcDevSpecProfileScale.isCompatible(this);
        } else if (MdcDevSpecProfileVndAitWellbeing.MSMT_TYPE.equals(type) || MdcDevSpecProfileVndAitWellbeing.MSMT_TYPE_PRECISE.equals(type)) {
            isCompatible = MdcDevSpecProfileVndAitWellbeing.isCompatible(this);
        } else {
            isCompatible = null;
        }

        if (Boolean.FALSE.equals(isCompatible)) {
            throw new IllegalArgumentException("Tried to persist an incompatible msmt of type: " + type + " - msmt: " + this);
        }
        // null == unknown profiles will be accepted
    }

    private void rememberLastSequenceNumber() {
        String deviceAddress = getMetaString(Measurement.META_DEVICE_ADDRESS);
        int sequenceNumber = getMetaInt(Measurement.META_SEQUENCE_NUMBER);
        if (deviceAddress != null) {
            LOG.debug("Remember sequence number {} for device {} ", sequenceNumber, deviceAddress);

            ContentValues values = new ContentValues();

            values.put("MDC_ATTR_TIME_ABS", observations.getString(ObservationCode.MDC_ATTR_TIME_ABS.name()));
            values.put("SEQUENCE_NUMBER", sequenceNumber);
            values.put("DEVICE", getDevice(ObservationCode.MDC_ATTR_TIME_ABS.name()));

            // the device address is passed as last path segment of the uri
            AppContext.getContext().getContentResolver().insert(LastKnownContract.LastKnownColumns.LAST_KNOWN_URI.buildUpon().appendPath(deviceAddress).build(), values);
        }
    }

    public boolean containsAllObservation(Collection<String> keyTypes) {
        return observations.keySet().containsAll(keyTypes);
    }

    /**
     * Check if contains measurement taken through the specified source/measurement_mode
     *
     * @param src the searched source
     * @return true is the measurement taken during this source is present in <code>this</code> measurement bundle
     */
    public boolean containsModality(SyncContract.SourceType src) {
        boolean res = false;
        if (src != null) {
            for (String str : observationSource.keySet()) {
                SyncContract.SourceType sourceType = SyncContract.SourceType.valueOf((String) observationSource.get(str));
                res |= src.equals(sourceType);
                if (res) {
                    break;
                }
            }
        }
        return res;
    }

    /**
     * A measurement comprises 0...* observations. Thus checking for single observation is required independently of other observations.
     *
     * @param kind the <code>MeasurementObservation</code> to look up
     * @return <code>true</code> if the specific <code>MeasurementObservation</code> is in the measurement; <code>false</code> otherwise
     */
    public boolean containsObservation(String kind) {
        return observations.containsKey(kind);
    }

    /**
     * Creates an observation with the specified context if it does not already exist
     *
     * @param key  the observation key identifier
     * @param obs  the value of the observation value
     * @param mode the modality of observation taking
     * @param ctx  the context of the observation
     */
    public void createIfAbsent(String key, String obs, SyncContract.SourceType mode, String ctx) {
        if (!containsObservation(key)) {
            updCreaDelObservation(key, obs, mode, ctx);
        }
    }

    /**
     * Persist the measurement marked as discarded - the last sequence number is remembered as well
     * <p>
     * See {@link #doPersist(SyncContract.ReviewAction)}
     */
    public void discard() {
        doPersist(SyncContract.ReviewAction.DISCARD);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (Measurement.class != obj.getClass())
            return false;
        Measurement other = (Measurement) obj;
        if (this.msmtUuid == null) {
            if (other.msmtUuid != null)
                return false;
        } else if (!this.msmtUuid.equals(other.msmtUuid))
            return false;
        return true;
    }

    /**
     * @return device id of the given observation
     */
    public Integer getDevice(String keyObs) {
        if (keyObs == null || keyObs.length() == 0) {
            throw new IllegalArgumentException("Can't get the device of an unspecified observation!");
        }
        return (Integer) observationDevice.get(keyObs);
    }

    /**
     * @return meta value for the given key or null if no value exists for this key
     */
    public Object getMeta(String key) {
        return mMetaData.get(key);
    }

    /**
     * See {@link #getMeta(String)} - returns 0 if no int value exists for this key
     */
    public int getMetaInt(String key) {
        return mMetaData.getInt(key);
    }

    /**
     * See {@link #getMeta(String)}
     */
    public String getMetaString(String key) {
        return mMetaData.getString(key);
    }

    /**
     * @return measurement unique identifier string
     */
    public String getMsmtUuid() {
        return msmtUuid;
    }

    /**
     * @return a copy of the observation units bundle data
     */
    public Bundle getObservationUnit() {
        return new Bundle(observationUnit);
    }

    /**
     * @return a copy of the observations bundle data
     */
    public Bundle getObservations() {
        return new Bundle(observations);
    }

    /**
     * @return source mode of the given observation
     */
    public app.sync.model.SyncContract.SourceType getSource(String keyObs) {
        if (keyObs == null || keyObs.length() == 0) {
            throw new IllegalArgumentException("Can't get the modality of an unspecified observation!");
        }
        return SyncContract.SourceType.valueOf((String) observationSource.get(keyObs));
    }

    /**
     * @return the timestamp at which this measurement was created
     * <p>
     * NOTE: it's the system timestamp not the timestamp of the observations
     */
    public long getTsCreation() {
        return tsCreation;
    }

    /**
     * @return the type of this measurement
     */
    public String getType() {
        return type;
    }

    /**
     * @return the unit of the given observation
     * <p>
     * Null if we don't have a unit for this observation
     */
    public String getUnit(String keyObs) {
        if (keyObs == null || keyObs.length() == 0) {
            throw new IllegalArgumentException("Can't get the unit of an unspecified observation!");
        }
        return (String) observationUnit.get(keyObs);
    }

    /**
     * @return measurement validity
     */
    public SyncContract.ReviewAction getValidity() {
        return mValidity;
    }

    /**
     * @return the measured value associated to the specified observation key
     */
    public String getValue(String keyObs) {
        if (keyObs == null || keyObs.length() == 0) {
            throw new IllegalArgumentException("Can't get the value of an unspecified observation!");
        }
        return (String) observations.get(keyObs);
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((msmtUuid == null) ? 0 : msmtUuid.hashCode());
        return result;
    }

    /**
     * @return if the measurement is empty - helper for testing with undetecable defaults - like unique uuid - creation ts
     */
    public boolean isEmpty() {
        Set<String> keys = observations.keySet();
        List<String> nonEmptyKeys = new ArrayList<String>(Arrays.asList(keys.toArray(new String[keys.size()])));
        nonEmptyKeys.removeAll(EMPTY_IF_ONLY);
        return nonEmptyKeys.isEmpty();
    }

    /**
     * See {@link #doPersist(SyncContract.ReviewAction)}
     */
    public void persist() {
        doPersist(mValidity);
    }

    /**
     * Gives the possibility to store various meta data while processing measurements
     */
    public void putMeta(String key, String value) {
        mMetaData.putString(key, value);
    }

    /**
     * See {@link #putMeta(String, String)}
     */
    public void putMeta(String key, int value) {
        mMetaData.putInt(key, value);
    }

    /**
     * Sets the validity - null values are ignored
     */
    public void setValidity(SyncContract.ReviewAction validity) {
        if (validity != null) {
            mValidity = validity;
        }
    }

    @Override
    public String toString() {
        if (BuildInfo.debuggable) {
            final StringBuilder resp = new StringBuilder(type);
            resp.append("[");
            resp.append(mValidity.name());
            resp.append("]:");
            for (final String key : observations.keySet()) {
                resp.append(key);
                resp.append("=");
                resp.append(observations.getString(key));
                resp.append(",");
            }
            return resp.toString();
        }
        return String.format(Locale.US, "%s@%s", type, Integer.toHexString(hashCode()));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // NOTE: the order is critical
        out.writeString(msmtUuid);
        out.writeLong(tsCreation);
        out.writeParcelable(observations, 0);
        out.writeParcelable(observationSource, 0);
        out.writeParcelable(observationUnit, 0);
        out.writeParcelable(observationDevice, 0);
        out.writeString(type);
        out.writeInt(mValidity.ordinal());
        out.writeBundle(mMetaData);
        LOG.trace("Parcelled msmts: " + out.dataSize());
    }

    public static class TimestampComparator implements Comparator<Measurement> {
        @Override
        public int compare(final Measurement m1, final Measurement m2) {
            Time t1 = parseTimeAbs(m1);
            Time t2 = parseTimeAbs(m2);
            if (t1 == null || t2 == null) {
                // msmts without a usable timestamp are ordered before all others
                return (t1 == null ? 0 : 1) - (t2 == null ? 0 : 1);
            }
            return Time.compare(t1, t2);
        }

        private static Time parseTimeAbs(final Measurement m) {
            try {
                Time t = new Time();
                t.parse3339((String) m.observations.get(ObservationCode.MDC_ATTR_TIME_ABS.name()));
                return t;
            } catch (Exception e) {
                // log the measurement causing this problem
                LOG.error(String.format("Error trying to compare the msmt (%s) - possible no TIMESTAMP available: %s", m, e));
                return null;
            }
        }
    }
}
