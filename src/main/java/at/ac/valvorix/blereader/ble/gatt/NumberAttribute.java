/*
 * Base for attributes that decode to one number with a unit name and an optional timestamp.
 * Subclasses in the same package assign mResult, mUnit and mTimestamp directly in their
 * constructors. The getters and toString only read these fields, and a null timestamp counts as
 * absent.
 */
package at.ac.valvorix.blereader.ble.gatt;

import android.bluetooth.BluetoothGattCharacteristic;
import android.text.format.Time;

import java.util.GregorianCalendar;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import app.mdc.MdcDimension;

public abstract class NumberAttribute
        extends BaseAttribute
{

    private static final Logger LOG = LoggerFactory.getLogger(NumberAttribute.class);

    Number         mResult;
    String         mUnit;
    GregorianCalendar mTimestamp;


    protected NumberAttribute(final BluetoothGattCharacteristic characteristic, final UUID uuid)
    {
        super(characteristic, uuid);
    }


    public String getTimeStamp3339()
    {
        if (mTimestamp != null)
        {
            final Time t = new Time();
            t.set(mTimestamp.getTimeInMillis());
            // false asks for the full date and time rather than the date alone; the zone is the
            // device default.
            return t.format3339(false);
        }
        // Returns an empty string, not null, when there is no timestamp.
        return "";
    }


    public GregorianCalendar getTimestamp()
    {
        return mTimestamp;
    }


    public String getUnit()
    {
        return mUnit;
    }


    public Number getValue()
    {
        return mResult;
    }


    public boolean hasTimestamp()
    {
        return mTimestamp != null;
    }


    @Override
    public String toString()
    {
        // For example, mResult 70.0 with a kilogram unit gives 70.0, a space, the MDC_DIM_KILO_G
        // constant, and then any timestamp.
        final StringBuilder sb = new StringBuilder(Double.toString(mResult.doubleValue()));
        sb.append(" ");
        try
        {
            // A unit name that is not an MdcDimension constant, or is null, falls back to the raw
            // string.
            sb.append(MdcDimension.valueOf(mUnit));
        }
        catch (Exception ex)
        {
            LOG.error("Couldn't localize the unit: " + mUnit);
            sb.append(mUnit);
        }
        if (hasTimestamp())
        {
            sb.append(" @ ");
            Time t = new Time();
            t.set(mTimestamp.getTimeInMillis());
            sb.append(t.format3339(false));
        }
        return sb.toString();
    }
}
