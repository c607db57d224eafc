/*
 * Turns step counts from three kinds of input into step-counter measurements that carry a
 * timestamp. The inputs are pedometer records, a plain count with a date, and a fed1 GATT service
 * value. Each factory fills value, summary, unit and code entries keyed by observation name, tags
 * them with the NFC source and the device's numeric id, and derives the measurement id from the
 * device id, the step count and a date string. getMeasurementLogData renders the count with a
 * localized unit, and isCompatible checks that a measurement holds the steps observation.
 */
package at.ac.valvorix.commons.measurement.measurementhelpers;

import static app.nomenclature.VendorSpecProfile.MDC_DEV_SPEC_PROFILE_VND_AIT_STEPCOUNTER;
import static app.nomenclature.Dimension.MDC_DIM_DIMLESS;
import static app.nomenclature.ObservationCode.MDC_ATTR_TIME_ABS;
import static app.nomenclature.VendorDimension.MDC_DIM_VND_AIT_RFC3339;
import static app.nomenclature.VendorAttribute.MDC_VND_AIT_STEPS_PER_DAY;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.text.format.Time;

import at.ac.valvorix.blereader.ble.gatt.C_0000fed1_494c_4f47_4943_544543480000;
import at.ac.valvorix.commons.droid.util.Iso8601Utils;
import at.ac.valvorix.commons.droid.util.IdGenerator;
import at.ac.valvorix.commons.measurement.Measurement;
import at.ac.valvorix.herzmobil2.R;

import com.draratro.nfc.pedometer.PedometerData;

import app.bradatec.config.AppContext;
import app.nomenclature.Dimension;
import app.nomenclature.ObservationCode;
import app.sync.model.SyncContract.SourceType;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MdcDevSpecProfileVndAitStepcounter extends MeasurementHelper {

    private static final Logger LOG = LoggerFactory.getLogger(MdcDevSpecProfileVndAitStepcounter.class);

    public static final String MSMT_TYPE = MDC_DEV_SPEC_PROFILE_VND_AIT_STEPCOUNTER.name();

    public  static final String STEPS = MDC_VND_AIT_STEPS_PER_DAY.name();
    public  static final Dimension DEFAULT_UNIT = MDC_DIM_DIMLESS;

    /**
     * This runs in the static initializer. AppContext.getContext() must therefore return a usable
     * context before the class is first loaded, or class initialization fails.
     */
    private static final String STEPS_UNIT_HUMAN = AppContext.getContext().getResources().getString(R.string.stepcounter_browswer_unit);
    /**
     * Only the steps observation is required; a measurement without a timestamp still counts as
     * compatible.
     */
    private static final Collection<String> REQUIRED_OBS = Arrays.asList(STEPS);

    /**
     * Creates one measurement per pedometer record; an empty array yields an empty set. Duplicates
     * are merged only as far as Measurement's equals and hashCode treat them as equal. nfcDevice
     * may be null here: the id then uses an empty device string.
     */
    public static Collection<? extends Measurement> createFromSonyLibData(PedometerData[] dataRAW, com.draratro.nfc.NfcDevice nfcDevice) {
        Set<Measurement> measurementSet = new HashSet<>();
        LOG.debug("Creating steps from Sony Lib data");
        Bundle values;
        Bundle summaries;
        Bundle unit;
        Bundle codes;
        int observationSourceInt = getDeviceId(nfcDevice);
        for (PedometerData data : dataRAW) {
            // New bundles for each record keep each record's values separate.
            values = new Bundle();
            summaries = new Bundle();
            unit = new Bundle();
            codes = new Bundle();

            values.putString(MdcDevSpecProfileVndAitStepcounter.STEPS, Integer.toString(data.getStep()));
            summaries.putString(MdcDevSpecProfileVndAitStepcounter.STEPS, SourceType.NFC.name());
            unit.putString(MdcDevSpecProfileVndAitStepcounter.STEPS, MDC_DIM_DIMLESS.name());
            codes.putInt(MdcDevSpecProfileVndAitStepcounter.STEPS, observationSourceInt);

            GregorianCalendar now = new GregorianCalendar();
            // A record dated today gets the current time. A record from an earlier day gets
            // getLatestTimestamp of its date. Only the day of year is compared.
            boolean todayIsTheDay = data.getDate().get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR);
            String timestamp;
            if (todayIsTheDay) {
                // setting timestamp to now
                timestamp = Iso8601Utils.getInstance().formatDate(now.getTime());
            } else {
                // use the latest timestamp of that day
                timestamp = Iso8601Utils.getInstance().formatDate(MeasurementHelper.getLatestTimestamp(data.getDate()));
            }
            values.putString(MDC_ATTR_TIME_ABS.name(), timestamp);
            summaries.putString(MDC_ATTR_TIME_ABS.name(), SourceType.NFC.name());
            unit.putString(MDC_ATTR_TIME_ABS.name(), MDC_DIM_VND_AIT_RFC3339.name());
            codes.putInt(MDC_ATTR_TIME_ABS.name(), observationSourceInt);

            String nfcDeviceId = nfcDevice != null ? nfcDevice.getDeviceId() : "";

            // format3339(true) yields only the date part. The id therefore depends on the record's
            // day, not on the stored timestamp. Two reads on the same day with the same step count
            // give the same id, even though the "now" timestamps differ.
            Time time = new Time();
            time.set(data.getDate().getTime().getTime());

            Measurement measurement = Measurement.create(
                    IdGenerator.digest(nfcDeviceId, values.getString(STEPS), time.format3339(true)), values, summaries, unit, codes, MSMT_TYPE);
            measurementSet.add(measurement);
        }

        return measurementSet;
    }


    private static boolean isToday(Calendar calendar) {
        return false;
    }



    /**
     * nfcDevice must not be null, because its device id is read directly for the id. Here the id
     * uses the full formatted timestamp, unlike createFromSonyLibData.
     */
    public static Measurement createFromValue(com.draratro.nfc.NfcDevice nfcDevice, int steps, Calendar today) {
        LOG.debug("Creating step measurement from plain values: " + steps + " " + SimpleDateFormat.getDateTimeInstance(
                SimpleDateFormat.LONG, SimpleDateFormat.LONG)
                .format(today.getTime()));
        ObservationBundles bundles = new ObservationBundles();
        int observationSource = getDeviceId(nfcDevice);
        bundles.put(MDC_ATTR_TIME_ABS.name(),
                Iso8601Utils.getInstance().formatDate(getLatestTimestamp(today)),
                MDC_DIM_VND_AIT_RFC3339.toString(),
                SourceType.NFC.name(), observationSource);
        bundles.put(MdcDevSpecProfileVndAitStepcounter.STEPS,
                Integer.toString(steps),
                MDC_DIM_DIMLESS.name(),
                SourceType.NFC.name(), observationSource);
        Measurement result = Measurement.create(
                IdGenerator.digest(nfcDevice.getDeviceId(), bundles.values.getString(MdcDevSpecProfileVndAitStepcounter.STEPS),
                        bundles.values.getString(MDC_ATTR_TIME_ABS.name())),
                bundles.values, bundles.summaries, bundles.units,  bundles.codes, MSMT_TYPE);
        LOG.debug("Measurement: " + result);
        return result;
    }

    /**
     * Reads the history entry offset and the walk count from the fed1 service values. nfcDevice
     * must not be null.
     */
    public static Measurement createFromFed1(com.draratro.nfc.NfcDevice nfcDevice, C_0000fed1_494c_4f47_4943_544543480000 beurerValues) {
        LOG.debug("Creating step measurement from fed1 service: " + beurerValues);
        ObservationBundles bundles = new ObservationBundles();
        int observationSource = getDeviceId(nfcDevice);
        int historyOffset = beurerValues.getValue("MDC_DEV_PROFILE_VND_BEURER_STEP_HISTORY_ENTRY").intValue();
        int steps = beurerValues.getValue(ObservationCode.MDC_HF_ACT_WALK.toString()).intValue();
        Calendar today = Calendar.getInstance();
        // An offset of 0 dates the count to yesterday. An offset of 2 dates it three days back
        // (today - 1 - 2).
        today.add(Calendar.DATE, -1 - historyOffset);
        bundles.put(MDC_ATTR_TIME_ABS.name(),
                Iso8601Utils.getInstance().formatDate(getLatestTimestamp(today)),
                MDC_DIM_VND_AIT_RFC3339.toString(),
                SourceType.NFC.name(), observationSource);
        bundles.put(MdcDevSpecProfileVndAitStepcounter.STEPS,
                Integer.toString(steps),
                MDC_DIM_DIMLESS.name(),
                SourceType.NFC.name(), observationSource);
        Measurement result = Measurement.create(
                IdGenerator.digest(nfcDevice.getDeviceId(),
                        bundles.values.getString(MdcDevSpecProfileVndAitStepcounter.STEPS),
                        bundles.values.getString(MDC_ATTR_TIME_ABS.name())),
                bundles.values, bundles.summaries, bundles.units,
                bundles.codes, MSMT_TYPE);
        LOG.debug("Measurement: " + result);
        return result;
    }

    /**
     * The string resource is parsed as HTML after the step value and the unit text are inserted. A
     * missing steps observation throws NullPointerException.
     */
    @Override
    public MeasurementLogData getMeasurementLogData(Map<String, Observation> observations) {
        Context ctx = AppContext.getContext();
        return new MeasurementLogData(MSMT_TYPE,
                Html.fromHtml(ctx.getResources().getString(R.string.obs_log_stepcounter,
                        observations.get(MdcDevSpecProfileVndAitStepcounter.STEPS).value,
                        STEPS_UNIT_HUMAN)));
    }

    public static boolean isCompatible(Measurement m) {
        return m.containsAllObservation(REQUIRED_OBS);
    }
}
