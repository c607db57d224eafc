/*
 * Holds several numbers, each with its own unit, under string keys instead of NumberAttribute's
 * single value. Subclass constructors decode a characteristic and call put once per field. Readers
 * then use the keyed getValue and getUnit, because the unkeyed inherited forms throw. toString
 * lists every entry and appends the inherited timestamp in RFC 3339 form when one is set.
 */
package at.ac.valvorix.blereader.ble.gatt;

import android.bluetooth.BluetoothGattCharacteristic;
import android.text.TextUtils;
import android.text.format.Time;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import app.mdc.MdcDimension;

public abstract class CompoundNumberAttribute
        extends NumberAttribute
{

    private static final String TAG = CompoundNumberAttribute.class.getName();

    private static final Logger LOG = LoggerFactory.getLogger(CompoundNumberAttribute.class);

    /**
     * A HashMap, so a repeated key replaces the earlier entry and toString lists entries in no
     * fixed order.
     */
    private Map<String, CompoundNumberAttributeEntry> mAttributes = new HashMap<>();


    /**
     * Immutable pair of a number and a unit name; the outer class reads its fields directly.
     */
    public static class CompoundNumberAttributeEntry
    {

        private final Number value;
        private final String unit;


        private CompoundNumberAttributeEntry(final Number value, final String unit)
        {
            this.value = value;
            this.unit = unit;
        }


        public static CompoundNumberAttributeEntry create(final Number value, final String unit)
        {
            return new CompoundNumberAttributeEntry(value, unit);
        }
    }


    protected CompoundNumberAttribute(final BluetoothGattCharacteristic characteristic,
                                      final UUID uuid)
    {
        super(characteristic, uuid);
    }


    public boolean containsKey(String key)
    {
        return mAttributes.containsKey(key);
    }


    @Override
    public String getUnit()
    {
        // Throws because no single unit stands for all entries; use getUnit(key) instead.
        throw new IllegalAccessError(
                "Must provide the key to the element to get the unit from the compound");
    }


    @Override
    public Number getValue()
    {
        // Throws for the same reason as getUnit(); use getValue(key).
        throw new IllegalAccessError(
                "Must provide the key to the element to get the value from the compound");
    }


    /**
     * Rejects both null and empty keys, since TextUtils.isEmpty is true for either.
     */
    public void put(final String key, final CompoundNumberAttributeEntry entry)
    {
        if (TextUtils.isEmpty(key))
        {
            throw new IllegalArgumentException(
                    "Must provide a key for putting a value to the compound number attribute");
        }
        mAttributes.put(key, entry);
    }


    @Override
    public String toString()
    {
        final StringBuilder sb = new StringBuilder("[");
        if (!mAttributes.isEmpty())
        {

            for (String k : mAttributes.keySet())
            {
                sb.append(k).append("=");
                // Each value prints as a double; for example, 10000 steps becomes 10000.0.
                sb.append(Double.toString(mAttributes.get(k).value.doubleValue())).append(" ");

                String unit = mAttributes.get(k).unit;
                try
                {
                    // A unit name that matches an MdcDimension constant prints through that
                    // constant. Any other name, null included, makes valueOf throw and falls back
                    // to the raw string.
                    sb.append(MdcDimension.valueOf(unit));
                }
                catch (Exception ex)
                {
                    LOG.error("Couldn't localize the unit: " + unit);
                    sb.append(unit);
                }

                sb.append(", ");
            }
            // Drop the trailing separator
            sb.delete(sb.length() - 2, sb.length());
        }
        // With an empty map the result is just [].
        sb.append("]");

        // The timestamp goes after the closing bracket as " @ " plus an RFC 3339 string in the
        // default time zone.
        if (hasTimestamp())
        {
            sb.append(" @ ");
            Time t = new Time();
            t.set(mTimestamp.getTimeInMillis());
            sb.append(t.format3339(false));
        }
        return sb.toString();
    }


    public String getUnit(final String key)
    {
        if (TextUtils.isEmpty(key))
        {
            throw new IllegalAccessError(
                    "Must provide the key to the element to get the unit from the compound");
        }
        // An unknown key makes get return null, so this call throws a NullPointerException instead
        // of returning null.
        return mAttributes.get(key).unit;
    }


    /**
     * Follows the same key rules as getUnit(key), including the exception for an unknown key.
     */
    public Number getValue(final String key)
    {
        if (TextUtils.isEmpty(key))
        {
            throw new IllegalAccessError(
                    "Must provide the key to the element to get the value from the compound");
        }
        return mAttributes.get(key).value;
    }

}
