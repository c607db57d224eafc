/*
 * Maps measurement type strings to per-type helper subclasses, which are loaded by reflection and
 * cached. It also offers static lookups that the observation log and the device pipeline share:
 * device rows are read or created through a content resolver, type icons come from drawable
 * resources, nomenclature names are found by scanning constant fields, and referenced measurements
 * are found by UUID. Bounded LRU caches sit in front of most of these lookups; the device caches
 * and the drawable cache can be cleared on demand. Subclasses turn a key-to-Observation map, built
 * by a listObservation overload, into log text, and X73BuilderFactory picks one measurement
 * builder per agent from the specializations that agent supports.
 */
package at.ac.valvorix.commons.measurement.measurementhelpers;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.LruCache;
import android.view.View;

import at.ac.valvorix.commons.gui.DurationFormatter;
import at.ac.valvorix.commons.gui.TimeFormatter;
import at.ac.valvorix.commons.measurement.Measurement;
import at.ac.valvorix.diabcare.gui.ObservationLogFragmentActivity;
import at.ac.valvorix.diabcare.persistence.ObservationContract.DeviceEntry;
import at.ac.valvorix.diabcare.persistence.ObservationContract.MeasurementEntry;
import at.ac.valvorix.herzmobil2.R;

import app.bradatec.config.AppContext;
import app.device.X73DeviceInfo;
import app.nomenclature.Dimension;
import app.nomenclature.ObservationCode;
import app.nomenclature.VendorAttribute;
import app.nomenclature.VendorDimension;
import app.android.resources.ResourceUtil;
import app.observation.db.MeasurementLoader;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.utils.ViewPortHandler;
import com.draratro.nfc.NfcDevice;

import ieee_11073.part_10101.Nomenclature;
import ieee_11073.part_20601.asn1.TypeVer;
import ieee_11073.part_20601.asn1.TypeVerList;
import ieee_11073.part_20601.phd.dim.IMDS_Handler;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import phd.manager.agent.Agent;
import phd.manager.agent.attribute.Attribute;

/**
 * Offers additional features and properties for different Measurement types.
 */
public abstract class MeasurementHelper {

    /**
     * Key under which an observation map carries the UUID of another measurement;
     * getReferencedMeasurement reads its value.
     */
    public static final String REFERENCE = VendorAttribute.MDC_VND_AIT_OBS_REF.toString();

    private static final Logger LOG = LoggerFactory.getLogger(MeasurementHelper.class);

    /**
     * Capacity for every cache below; once a put goes past 20 entries, LruCache drops the least
     * recently used one.
     */
    private static final int CACHE_SIZE = 20;

    /**
     * Maps integer codes to constant field names found by getNomenclatureFromCode; only successful
     * lookups are stored, so a code with no match is scanned again on every call.
     */
    private static final LruCache<Integer, String> NOMENCLATURE_CODE_CACHE = new LruCache<>(CACHE_SIZE);

    /**
     * Keyed by the raw type string; holds either the reflectively loaded helper or the
     * DefaultMeasurementHelper fallback, so a failed load is not retried until the entry is
     * evicted.
     */
    private static final LruCache<String, MeasurementHelper> HELPER_CACHE = new LruCache<>(CACHE_SIZE);
    /**
     * Maps a device table row id to its DeviceEntry; evictDeviceCaches clears it together with
     * DEVICE_ID_CACHE.
     */
    private static final LruCache<Long, DeviceEntry> DEVICE_CACHE = new LruCache<>(CACHE_SIZE);
    private static final LruCache<String, Drawable> TYPE_DRAWABLES = new LruCache<>(CACHE_SIZE);
    /**
     * Keyed by the hash of device id concatenated with device name; the value is the device table
     * row id.
     */
    private static final LruCache<Integer, Integer> DEVICE_ID_CACHE = new LruCache<>(CACHE_SIZE);

    /**
     * Summary types whose log rows isObsLogClickEnabled reports as not clickable.
     */
    private static final Collection<String> OBS_LOG_NON_CLICKABLE = new ArrayList<>(Arrays.asList(
            MdcDevSpecProfileVndAitActivitySummary.MSMT_TYPE,
            MdcDevSpecProfileVndAitSleepSummary.MSMT_TYPE,
            MdcDevSpecProfileVndAitHeartRateSummary.MSMT_TYPE));

    /**
     * Resolved once at class load, so AppContext must already hold a context when this class is
     * first touched.
     */
    private static final ContentResolver RESOLVER = AppContext.getContext().getContentResolver();

    /**
     * Selection used by isPersist; the placeholder is bound to the measurement UUID.
     */
    private static final String MSMT_PERSIST_SELECTION = "msmt_uuid == ?";

    /**
     * Returns existing unchanged, as a plain string, when obs has no reference; otherwise it
     * appends one line rendered from the referenced measurement. toString drops any spans the
     * input carried.
     */
    public static String appendReferencingInfo(CharSequence existing, Map<String, Observation> obs) {
        SpannableStringBuilder referencingInfo = new SpannableStringBuilder(existing);
        Measurement referenced = getReferencedMeasurement(obs);
        LOG.debug("Referenced: " + referenced);
        if (referenced != null) {
            // The referenced measurement is rendered by the helper for its own type, not the
            // caller's, so its text matches that type's own log output.
            String info = AppContext.getContext().getString(R.string.obs_log_add_info_entry,
                    MeasurementHelper.forType(referenced.getType()).getMeasurementLogData(MeasurementHelper.listObservation(referenced)).text);
            referencingInfo.append(info);
        }
        return referencingInfo.toString();
    }

    /**
     * Neither device cache is refreshed on its own, so stale row ids or entries stay until this
     * runs.
     */
    public static void evictDeviceCaches() {
        LOG.info("Evicting device and device id cache");
        DEVICE_CACHE.evictAll();
        DEVICE_ID_CACHE.evictAll();
    }

    public static void evictTypeDrawableCache() {
        LOG.info("Evict type drawable cache");
        TYPE_DRAWABLES.evictAll();
    }

    /**
     * Uses getClassNameForType to build a class name in this package, e.g. type
     * "MDC_DEV_SPEC_PROFILE_BP" loads "...measurementhelpers.MdcDevSpecProfileBp". Any load
     * failure falls back to DefaultMeasurementHelper, and either result is cached, so each type is
     * resolved once per cache lifetime.
     */
    public static MeasurementHelper forType(String msmtType) {

        MeasurementHelper helper = HELPER_CACHE.get(msmtType);
        if (helper == null) {
            String helperClassName = MeasurementHelper.class.getPackage().getName() + "." + getClassNameForType(msmtType);
            try {
                Class<?> helperClass = MeasurementHelper.class.getClassLoader().loadClass(helperClassName);
                // newInstance needs an accessible no-argument constructor; without one,
                // InstantiationException or IllegalAccessException is logged and the fallback
                // helper is used.
                helper = (MeasurementHelper) helperClass.newInstance();
            } catch (ClassNotFoundException e) {
                LOG.warn("Couldn't load class: " + helperClassName);
            } catch (ClassCastException e) {
                LOG.error("Not a MeasurementHelper: " + helperClassName);
            } catch (InstantiationException e) {
                LOG.error("Couldn't instantiate measurement helper for type: " + msmtType + ": " + e);
            } catch (IllegalAccessException e) {
                LOG.error("Couldn't access constructor for measurement helper for type: " + msmtType + ": " + e);
            }
            if (helper == null) {
                helper = new DefaultMeasurementHelper(msmtType);
            }
            LOG.debug("Putting helper into cache: " + msmtType + " -> " + helper);
            HELPER_CACHE.put(msmtType, helper);
        }

        return helper;
    }

    /**
     * Forms a somewhat "java class name"-favored string out of the ISO measurement type conventions.
     * <p>
     * String#split will return an array with 1 entry - the full string, if delimiter is not present.
     *
     * @param type the measurement type to format
     * @return the properly formatted string
     */
    static String getClassNameForType(String type) {
        // Trace: "MDC_DEV_SPEC_PROFILE_BP" is lowercased to "mdc_dev_spec_profile_bp", split into
        // mdc, dev, spec, profile and bp, and each part is capitalised into "MdcDevSpecProfileBp".
        // Empty parts from leading or doubled underscores are skipped, so "__A" gives "A". A type
        // without underscores yields one part.
        StringBuilder sb = new StringBuilder();
        for (String part : type.toLowerCase(Locale.US).split("_")) {
            if (!TextUtils.isEmpty(part)) {
                sb.append(part.substring(0, 1).toUpperCase(Locale.US));
                sb.append(part.substring(1, part.length()));
            }
        }
        return sb.toString();
    }

    /**
     * Returns null when neither the cache nor the table knows the id; misses are not cached, so
     * the query repeats on each call.
     */
    public static DeviceEntry getDevice(long deviceEntryId) {
        DeviceEntry entry = DEVICE_CACHE.get(deviceEntryId);
        if (entry == null) {
            LOG.debug("device cache miss for id: " + deviceEntryId);
            String[] projection = {"_id", "device_id", "device_name"};
            String selection = "_id = ?";
            String[] selectionArgs = {Long.toString(deviceEntryId)};
            Cursor cursor = RESOLVER.query(DeviceEntry.DEVICE_URI, projection, selection, selectionArgs, null);
            if (cursor.moveToFirst()) {
                entry = new DeviceEntry(cursor.getString(cursor.getColumnIndex("device_id")),
                        cursor.getString(cursor.getColumnIndex("device_name")));
                LOG.debug("put device in cache id: " + deviceEntryId);
                DEVICE_CACHE.put(deviceEntryId, entry);
            } else {
                LOG.warn("Neither DEVICE_CACHE nor DB do know device {}", deviceEntryId);
            }
            cursor.close();
        }
        return entry;
    }

    /**
     * Synchronized so two concurrent callers for the same new device cannot both miss the cache
     * and both insert a row through this method. The cache key uses the raw name, so a null name
     * contributes the text "null" to the hash.
     */
    public static synchronized int getDeviceId(NfcDevice device) {
        int cacheKey = (device.getDeviceId() + device.getDeviceName()).hashCode();
        Integer id = DEVICE_ID_CACHE.get(cacheKey);
        if (id == null) {
            // Query
            final String[] projection = {"_id"};
            final String selection = "device_id == ? AND device_name == ?";
            // FeliCa devices such as the FS-720 have no name, and a null cannot be bound
            final String deviceName = device.getDeviceName() != null ? device.getDeviceName() : "";
            final String[] selectionArgs = {device.getDeviceId(), deviceName};
            Cursor result = RESOLVER.query(DeviceEntry.DEVICE_URI, projection, selection, selectionArgs, null);
            if (result.moveToFirst()) {
                id = result.getInt(result.getColumnIndex("_id"));
            } else {
                // create new entry and return id
                ContentValues values = new ContentValues();
                values.put("device_id", device.getDeviceId());
                values.put("device_name", deviceName);
                // The new row id is parsed from the last path segment of the URI returned by
                // insert.
                id = Integer.parseInt(RESOLVER.insert(DeviceEntry.DEVICE_URI, values).getLastPathSegment());
            }
            result.close();
            // Found and newly created ids are both cached, so later calls for the same device skip
            // the query.
            DEVICE_ID_CACHE.put(cacheKey, id);
        }
        return id;
    }

    /**
     * Looks up a drawable resource named after the lowercased type, e.g. "MDC_X" looks for
     * drawable "mdc_x". getIdentifier returns 0 when none exists; in that case the unknown type's
     * drawable is fetched through getTypeDrawable, which caches it under its own key.
     */
    private static Drawable getDrawable(String type) {
        LOG.debug("Getting type drawable for " + type);
        String resName = type.toLowerCase(Locale.US);
        Drawable drawable;
        Context context = AppContext.getContext();
        int resId = context.getResources().getIdentifier(resName, "drawable", context.getPackageName());
        if (resId > 0) {
            LOG.debug("Found drawable for msmt type " + resName);
            //noinspection deprecation
            drawable = context.getResources().getDrawable(resId);
        } else {
            String unknown = MdcDevSpecProfileVndAitUnknown.MSMT_TYPE.toLowerCase(Locale.US);
            LOG.warn("No drawable found for type - will return 'unknown' for: " + resName);
            drawable = getTypeDrawable(unknown);
        }
        return drawable;
    }

    public static String getFormattedDateTime(String timestamp) {
        return TimeFormatter.getInstance().formatTimestamp(timestamp);
    }

    /**
     * Mutates the caller's calendar to 23:59:59.000 of the same day and returns that instant.
     */
    public static Date getLatestTimestamp(Calendar relevantDay) {
        relevantDay.set(Calendar.HOUR_OF_DAY, 23);
        relevantDay.set(Calendar.MINUTE, 59);
        relevantDay.set(Calendar.SECOND, 59);
        relevantDay.set(Calendar.MILLISECOND, 0);
        return relevantDay.getTime();
    }

    public static String getLocalized(Dimension dimension) {
        return dimension.getLabel();
    }

    /**
     * Returns the localized unit string. It will be encoded just like the input string.
     * <p>
     * Compound Units will be further broken down.
     *
     * @param unit iso or ait unit String
     * @return the localized unit
     */
    private String getLocalizedCompoundUnit(String unit) {
        // sanitize
        unit = unit.replace(VendorDimension.MDC_DIM_VND_AIT_CMP.toString(), "");
        // Strips the compound prefix and splits on commas. E.g. "<prefix>[A, B]" gives "[A" and "
        // B]", the brackets are trimmed to "A" and "B", and each is localized back through
        // getLocalizedUnit. The result is "[labelA,labelB]", always bracketed and comma-joined
        // without spaces.
        String[] parts = unit.split(",");
        StringBuilder newInner = new StringBuilder("[");

        for (String part : parts) {
            if (part.trim().startsWith("[")) {
                part = part.substring(1).trim();
            }
            if (part.trim().endsWith("]")) {
                part = part.substring(0, part.length() - 1).trim();
            }
            newInner.append(getLocalizedUnit(part)).append(",");
        }

        // split always returns at least one part, so the loop has appended at least one trailing
        // comma for this to remove.
        newInner.deleteCharAt(newInner.length() - 1);
        newInner.append("]");
        return newInner.toString();

    }

    /**
     * Returns the localized unit string. It will be encoded just like the input string.
     * <p>
     * Compound Units will be further broken down.
     *
     * @param unit iso or ait unit String
     * @return the localized unit
     */
    private String getLocalizedUnit(String unit) {
        // Tries the ISO dimension names first, then compound units, then vendor dimensions. If
        // none match, the error is logged and the input is returned as it came. Compound parts
        // recurse into this method one by one.
        try {
            unit = Dimension.valueOf(unit).getLabel();
        } catch (IllegalArgumentException e) {
            try {
                if (unit.startsWith(VendorDimension.MDC_DIM_VND_AIT_CMP.toString())) {
                    unit = getLocalizedCompoundUnit(unit);
                } else {
                    unit = VendorDimension.valueOf(unit).getLabel();
                }
            } catch (IllegalArgumentException e2) {
                LOG.error(unit + " is not a valid ISO11073/AIT unit - won't localize");
            }
        }
        return unit;
    }

    /**
     * Linear scan over every declared field of Nomenclature, read statically through getInt(null).
     * It returns the name of the first field whose value equals code, or null if none matches.
     */
    protected static String getNomenclatureFromCode(final int code) {
        LOG.debug("Nomenclature for code: " + code);
        String name = NOMENCLATURE_CODE_CACHE.get(code);
        if (name == null) {
            LOG.debug("Nomenclature cache miss");
            Field[] fields = Nomenclature.class.getDeclaredFields();
            for (Field field : fields) {
                // Fields that cannot be read as int keep -1 and are otherwise skipped.
                int value = -1;
                try {
                    value = field.getInt(null);
                } catch (IllegalArgumentException e) {
                    LOG.error("Cannot access field: " + field);
                } catch (IllegalAccessException e) {
                    LOG.error("Not allowed to access field: " + field);
                }
                if (value == code) {
                    LOG.debug("Found: " + field.getName());
                    name = field.getName();
                    break;
                }
            }
            LOG.debug("Found field " + name);
            if (name != null) {
                NOMENCLATURE_CODE_CACHE.put(code, name);
            }
        }
        LOG.trace(code + " -> " + name);
        return name;
    }

    /**
     * Returns null when obs has no REFERENCE entry; otherwise the entry's value is loaded as a
     * measurement UUID.
     */
    public static Measurement getReferencedMeasurement(Map<String, Observation> obs) {
        Measurement referenced = null;
        if (obs.containsKey(REFERENCE)) {
            LOG.debug("The observation contains an referenced observation");
            String uuid = obs.get(REFERENCE).value;
            referenced = MeasurementLoader.getMeasurementByUuid(uuid);
        }
        return referenced;
    }

    /**
     * Returns the type specific drawable
     *
     * @param type the measurement type
     * @return the type specific drawable or the drawable for unknown type if there isn't one
     */
    public static Drawable getTypeDrawable(String type) {
        // Null or empty types are rejected before the lookup because LruCache does not accept null
        // keys.
        if (TextUtils.isEmpty(type)) {
            throw new IllegalArgumentException("Must provide a valid msmt type to get a respective drawable");
        }

        Drawable drawable = TYPE_DRAWABLES.get(type);
        if (drawable == null) {
            LOG.trace("Drawable cache miss for " + type);
            drawable = getDrawable(type);
            // Whatever getDrawable returned is cached, so an unknown type receives the very
            // instance cached under the unknown key, and isUnknownDrawable's equals comparison
            // relies on that.
            TYPE_DRAWABLES.put(type, drawable);
        } else {
            LOG.trace("Drawable cache hit for " + type);
        }
        return drawable;
    }

    /**
     * Each call returns a new factory with its own empty builder table, so builders are shared
     * only through one factory instance.
     */
    public static X73BuilderFactory getX73BuilderFactory() {
        LOG.debug("getX73BuilderFactory()");
        X73BuilderFactory factory = new X73BuilderFactory();
        return factory;
    }

    /**
     * Returns whether at least <code>percent</code> percent of the Resources pixels
     * are either fully transparent OR full white FFFFFF
     *
     * @param resId   the resource id
     * @param percent the minimum amount of pixels to be either transparent or white
     * @return true if at least <code>percent</code> percent of the Resources pixels
     * are either fully transparent OR full white FFFFFF
     */
    private static boolean isMainlyWhiteOrTransparent(int resId, int percent) {
        // Threshold uses integer division: a 100x50 bitmap with percent 80 has 5000 pixels and
        // needs 4000. The scan returns true as soon as the count reaches the threshold. If no
        // pixel qualifies it returns false, even with percent 0.
        LOG.debug("Is resource mainly white or transparent?");
        Resources res = AppContext.getContext().getResources();
        Bitmap bitmap = BitmapFactory.decodeResource(res, resId);
        int pixelAmount = bitmap.getHeight() * bitmap.getWidth();
        int minPixelsTransparent = (percent * pixelAmount) / 100;
        LOG.debug("Will need at least that amount of white or transparent pixels: " + minPixelsTransparent + " / " + pixelAmount);
        int whiteOrTransparentPixelCount = 0;
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                int pixel = bitmap.getPixel(x, y);
                // A pixel counts when it is fully transparent whatever its colour, or when its RGB
                // is pure white whatever its alpha.
                if (Color.alpha(pixel) == 0 || (Color.red(pixel) == 255 && Color.green(pixel) == 255 && Color.blue(pixel) == 255)) {
                    whiteOrTransparentPixelCount++;
                    if (whiteOrTransparentPixelCount >= minPixelsTransparent) {
                        return true;
                    }
                }
            }
        }
        LOG.debug("White or transparent pixels: " + whiteOrTransparentPixelCount + " / " + pixelAmount);
        return false;
    }

    /**
     * False only for the three summary types listed in OBS_LOG_NON_CLICKABLE.
     */
    public static boolean isObsLogClickEnabled(String type) {
        return !OBS_LOG_NON_CLICKABLE.contains(type);
    }

    /**
     * True when at least one measurement row has this UUID; the cursor is only counted, then
     * closed.
     */
    public static boolean isPersist(Measurement measurement) {
        final String[] selectionArgs = {measurement.getMsmtUuid()};
        Cursor result = RESOLVER.query(MeasurementEntry.CONTENT_URI, ResourceUtil.DEFAULT_PROJECTION,
                MSMT_PERSIST_SELECTION, selectionArgs, null);
        boolean isPersisted = result.getCount() > 0;
        result.close();
        return isPersisted;
    }

    /**
     * Null gives false. Drawable does not override equals, so this is an identity check against
     * the cached unknown drawable.
     */
    public static boolean isUnknownDrawable(Drawable drawable) {
        boolean result = false;
        if (drawable != null) {
            Drawable unknownDrawable = MeasurementHelper.getTypeDrawable(MdcDevSpecProfileVndAitUnknown.MSMT_TYPE.toLowerCase(Locale.US));
            LOG.trace("Comparing drawables: " + unknownDrawable.hashCode() + " & " + drawable.hashCode());
            result = drawable.equals(unknownDrawable);
        }
        return result;
    }

    /**
     * Iterates with moveToNext from the cursor's current position, so a fresh cursor yields all
     * rows. For duplicate keys the last row wins. The caller still owns the cursor and must close
     * it.
     */
    public static Map<String, Observation> listObservation(Cursor observations) {
        Map<String, Observation> entries = new HashMap<>();
        int keyIndex = observations.getColumnIndex("key");
        int valIndex = observations.getColumnIndex("value");
        int unitIndex = observations.getColumnIndex("unit");
        String key;
        String value;
        String unit;
        while (observations.moveToNext()) {
            key = observations.getString(keyIndex);
            value = observations.getString(valIndex);
            unit = observations.getString(unitIndex);
            entries.put(key, new Observation(key, value, unit));
        }
        return entries;
    }

    /**
     * Each observation except the absolute timestamp becomes "value unit;", e.g. value "72" with a
     * unit localized to label L gives "72 L;". HashMap iteration decides the order.
     */
    public MeasurementLogData getLiteralMeasurementLogData(String type, Map<String, Observation> obs) {
        StringBuilder literalValue = new StringBuilder();
        for (Map.Entry<String, Observation> observation : obs.entrySet()) {
            Observation obsValue = observation.getValue();
            if (!ObservationCode.MDC_ATTR_TIME_ABS.name().equals(obsValue.key)) {
                literalValue.append(obsValue.value).append(" ").append(getLocalizedUnit(obsValue.unit)).append(";");
            }
        }
        return new MeasurementLogData(type, literalValue.toString());
    }

    /**
     * Instance default; the static overload below chooses a holder by type instead.
     */
    public ViewHolder getViewHolder() {
        return new DefaultMeasurementHelper.ObsLogViewHolder();
    }

    /**
     * Only the sleep summary and glucose types get dedicated holders; every other type, null
     * included, gets the default one.
     */
    public static ViewHolder getViewHolder(String msmtType) {
        if (MdcDevSpecProfileVndAitSleepSummary.MSMT_TYPE.equals(msmtType)) {
            return new MdcDevSpecProfileVndAitSleepSummary.SleepSummaryViewHolder();
        }
        if (MdcDevSpecProfileGlucose.MSMT_TYPE.equals(msmtType)) {
            return new MdcDevSpecProfileGlucose.LogViewHolder();
        }
        return new DefaultMeasurementHelper.ObsLogViewHolder();
    }

    /**
     * Returns interface type for later usage in a view - used for data display
     */
    public static Map<String, Observation> listObservation(Measurement msmt) {
        // One entry per observation key of the measurement, with value and unit read back by key.
        Map<String, Observation> entries = new HashMap<>();
        for (String key : msmt.getObservations().keySet()) {
            entries.put(key, new Observation(key, msmt.getValue(key), msmt.getUnit(key)));
        }
        return entries;
    }

    /**
     * Treats an installed package as a device whose version name feeds the device info; for a
     * package that is not installed, "undefined" is used as the version and a device id is still
     * returned.
     */
    public static int getDeviceId(String packageName) {
        String version;
        try {
            version = AppContext.getContext().getPackageManager().getPackageInfo(packageName, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            LOG.error("Error getting installed version for package (not installed): {}", packageName);
            e.printStackTrace();
            version = "undefined";
        }
        return getDeviceId(X73DeviceInfo.create(version, packageName));
    }

    /**
     * Implemented per type; appendReferencingInfo calls it on the helper chosen by forType.
     */
    public abstract MeasurementLogData getMeasurementLogData(Map<String, Observation> obs);

    /**
     * Collects attributes from an agent; addAttribute returns the builder so calls can be chained,
     * and isComplete tells whether build can produce a measurement.
     */
    public interface MeasurementBuilder {
        MeasurementBuilder addAttribute(Attribute att);

        boolean isComplete();

        Measurement build();
    }

    public interface ViewHolder {
        void setIcon(Drawable icon);

        void setIconRes(int resId);

        void setTitle(ObservationLogFragmentActivity.LogTitle title);

        void setSummary(String summary);

        void setView(View view);

        void bindEntries(ObservationLogFragmentActivity.LogEntries entries, Map<String, Observation> obs);

        void bindDetails(ObservationLogFragmentActivity.LogEntries details, Map<String, Observation> obs);

        ObservationLogFragmentActivity.LogTitle getTitle();
    }

    /**
     * Four parallel bundles keyed by the same observation key; put writes all four, so a key
     * present in one is present in the others.
     */
    public static final class ObservationBundles {
        public final Bundle values = new Bundle();
        public final Bundle summaries = new Bundle();
        public final Bundle units = new Bundle();
        public final Bundle codes = new Bundle();

        public void put(String key, String value, String unit, String source, int deviceId) {
            values.putString(key, value);
            units.putString(key, unit);
            summaries.putString(key, source);
            codes.putInt(key, deviceId);
        }

        /**
         * Parses each string in values; returns false on the first nonzero number and skips
         * non-numeric strings, so an empty or all non-numeric bundle gives true.
         */
        public boolean allCodesZero() {
            Iterator<String> iterator = values.keySet().iterator();
            while (iterator.hasNext()) {
                try {
                    if (Integer.valueOf(values.getString(iterator.next())).intValue() != 0) {
                        return false;
                    }
                } catch (NumberFormatException e) {
                    // non-numeric values are ignored
                }
            }
            return true;
        }
    }

    /**
     * Fields are package-visible and read directly by helpers in this package, e.g.
     * getLiteralMeasurementLogData reads key, value and unit.
     */
    public static class Observation {
        final String key;
        final String value;
        final String unit;

        public Observation(String key, String value, String unit) {
            this.key = key;
            this.value = value;
            this.unit = unit;
        }

        public String getUnit() {
            return unit;
        }


        public String getValue() {
            return value;
        }
    }

    /**
     * Log text plus optional icons; the shorter constructors leave the missing icons null.
     */
    public static final class MeasurementLogData {
        public final String type;
        public final CharSequence text;
        public final Drawable icon;
        public final Drawable secondaryIcon;

        public MeasurementLogData(String type, CharSequence text) {
            this(type, text, null, null);
        }

        public MeasurementLogData(String type, CharSequence text, Drawable icon) {
            this(type, text, icon, null);
        }

        public MeasurementLogData(String type, CharSequence text, Drawable icon, Drawable secondaryIcon) {
            this.type = type;
            this.text = text;
            this.icon = icon;
            this.secondaryIcon = secondaryIcon;
        }
    }

    public static final class X73BuilderFactory {
        /**
         * Holds one builder per agent for this factory; Hashtable serializes access to it.
         */
        private final Hashtable<Agent, MeasurementBuilder> builders = new Hashtable<>();

        /**
         * For an agent without an MDS it returns any builder stored earlier, possibly null, and
         * creates none. An agent matching none of the specializations gets null with nothing
         * stored, so it is checked again on the next call.
         */
        public MeasurementBuilder getBuilder(Agent agent) {
            LOG.debug("Getting Builder for agent: " + agent + " w/ id: " + agent.getId());
            MeasurementBuilder builder = builders.get(agent);
            IMDS_Handler mds_handler = agent.mdsHandler;
            if (mds_handler == null || mds_handler.getMDS() == null) {
                LOG.warn("Unconfigured agent -> no measurements received for that");
                return builder;
            }
            if (builder == null) {
                LOG.debug("Creating a new X73 builder for agent: " + agent);

                // important: the ordering here makes for the prioritization; an agent that
                // understands several of these specializations gets the builder of the first
                // one matched. furthermore a device that understands none of them will be ignored.
                if (hasSpec(agent, 4103)) { // blood pressure
                    builder = MdcDevSpecProfileBp.createX73Builder(agent);
                    builders.put(agent, builder);
                } else if (hasSpec(agent, 4111)) { // scale
                    builder = MdcDevSpecProfileScale.createX73Builder(agent);
                    builders.put(agent, builder);
                } else if (hasSpec(agent, 4113)) { // glucose
                    builder = MdcDevSpecProfileGlucose.createX73Builder(agent);
                    builders.put(agent, builder);
                }
            } else {
                LOG.debug("We are returning a known builder");
            }
            return builder;
        }

        private X73BuilderFactory() {
            LOG.debug("Creating X73 Builder factory");
        }

        /**
         * A NullPointerException anywhere along the attribute chain counts as not having the spec.
         * The loop stops at the first match.
         */
        private boolean hasSpec(Agent agent, int spec) {
            boolean has = false;
            if (agent != null) {
                try {
                    // 2650: list of the system's supported specializations
                    TypeVerList supportedSpecializations = (TypeVerList) agent.mdsHandler.getMDS().getAttribute(2650).getAttributeType();
                    for (Iterator<TypeVer> iterator = supportedSpecializations.getValue().iterator(); iterator.hasNext() && !has; ) {
                        Integer value = iterator.next().getType().getValue().getValue();
                        LOG.debug("TypeVer value: " + value);
                        has = value.equals(spec);
                    }
                } catch (NullPointerException e) {
                    LOG.debug("We've got an unconfigured agent - ignoring");
                }
            }
            LOG.debug("agent has spec " + spec + ": " + has);
            return has;
        }
    }

    /**
     * Chart values are taken as minutes; longValue truncates the fraction, so 90.7 is formatted as
     * 90 minutes in the short style.
     */
    protected static final class ShortValueFormatter implements IValueFormatter {
        @Override
        public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
            return DurationFormatter.formatMinutes(((Float) value).longValue(), DurationFormatter.FormatStyle.SHORT);
        }
    }
}
