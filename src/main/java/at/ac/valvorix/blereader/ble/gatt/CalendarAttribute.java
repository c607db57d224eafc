/*
 * Base for attributes whose result is a date and time: subclasses fill the package-visible
 * mResult, and getValue and toString return or print it.
 */
package at.ac.valvorix.blereader.ble.gatt;

import android.bluetooth.BluetoothGattCharacteristic;

import java.util.GregorianCalendar;
import java.util.UUID;

public abstract class CalendarAttribute
        extends BaseAttribute
{

    GregorianCalendar mResult;


    protected CalendarAttribute(final BluetoothGattCharacteristic characteristic, final UUID uuid)
    {
        super(characteristic, uuid);
    }


    public GregorianCalendar getValue()
    {
        return mResult;
    }


    @Override
    public String toString()
    {
        return mResult.toString();
    }
}
