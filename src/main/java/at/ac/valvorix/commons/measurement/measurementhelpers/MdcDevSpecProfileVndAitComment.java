/*
 * Creates and logs free-text comment measurements. createFromValue rejects an empty comment,
 * records it with an RFC 3339 timestamp taken from the given Calendar, and digests an id from the
 * device id, the comment and the timestamp. isCompatible accepts any measurement that carries a
 * comment observation, and getMeasurementLogData turns that comment into the log text.
 */
package at.ac.valvorix.commons.measurement.measurementhelpers;

import android.text.TextUtils;
import android.text.format.Time;

import app.nomenclature.Dimension;
import app.nomenclature.ObservationCode;
import app.nomenclature.VendorAttribute;
import app.nomenclature.VendorDimension;
import app.nomenclature.VendorSpecProfile;
import app.sync.model.SyncContract.SourceType;

import at.ac.valvorix.commons.droid.util.IdGenerator;
import at.ac.valvorix.commons.measurement.Measurement;

import com.draratro.nfc.NfcDevice;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MdcDevSpecProfileVndAitComment extends MeasurementHelper {
	private final static Logger LOG = LoggerFactory.getLogger(MdcDevSpecProfileVndAitComment.class);

    public final static String MSMT_TYPE = VendorSpecProfile.MDC_DEV_SPEC_PROFILE_VND_AIT_COMMENT.name();
    public final static String COMMENT = VendorAttribute.MDC_VND_AIT_COMMENT.name();
    public final static Dimension DEFAULT_UNIT = Dimension.MDC_DIM_DIMLESS;

    private static final Collection<String> REQUIRED_OBS = Arrays.asList( new String[] { COMMENT });


    public static Measurement createFromValue(NfcDevice mNfcManager, String comment, Calendar time) {
        LOG.debug("Creating comment measurement from plain values: " + comment + " " + SimpleDateFormat.getDateTimeInstance(SimpleDateFormat.LONG, SimpleDateFormat.LONG).format(time.getTime()));
        // TextUtils.isEmpty is true for null as well as for a zero-length string, so both are
        // rejected; a comment made only of spaces is accepted.
        if(TextUtils.isEmpty(comment)) {
            throw new IllegalArgumentException("Cannot create an empty comment msmt");
        }
        ObservationBundles bundles = new ObservationBundles();
        int device = getDeviceId(mNfcManager);
        // The Calendar is copied into an android.text.format.Time through its millisecond value so
        // that format3339 can be used. Passing false keeps the time of day instead of formatting
        // an all-day date.
        Time dateTime = new Time();
        dateTime.set(time.getTimeInMillis());
        bundles.put(ObservationCode.MDC_ATTR_TIME_ABS.name(),
                dateTime.format3339(false),
                VendorDimension.MDC_DIM_VND_AIT_RFC3339.toString(),
                SourceType.NFC.name(),
                device);
        // The comment text is stored as its own observation value with a dimensionless unit.
        bundles.put(COMMENT, comment, DEFAULT_UNIT.toString(), SourceType.NFC.name(), device);
        // The id digest takes the comment before the timestamp, unlike the activity summary, which
        // puts the time first.
        Measurement result = Measurement.create(
                IdGenerator.digest(
                        mNfcManager.getDeviceId(),
                        bundles.values.getString(COMMENT),
                        bundles.values.getString(ObservationCode.MDC_ATTR_TIME_ABS.name())),
                bundles.values,
                bundles.summaries,
                bundles.units,
                bundles.codes,
                MSMT_TYPE);
        LOG.debug("Measurement: " + result);
        return result;
    }

    public static boolean isCompatible(Measurement msmt) {
        return msmt.containsAllObservation(REQUIRED_OBS);
    }

    @Override
    public MeasurementLogData getMeasurementLogData(Map<String, Observation> obsMap) {
        LOG.debug("Comment - getLogData");
        // The comment observation must be present. Its text is passed, together with the whole
        // map, to appendReferencingInfo, whose result becomes the log text.
        return new MeasurementLogData(MSMT_TYPE,
                appendReferencingInfo(obsMap.get(COMMENT).value, obsMap));
    }

}
