/*
 * Rebuilds a blood-pressure value from a parcel. It reads one long millisecond time and then four
 * ints, in that order, packs them into a 16-byte array and passes the array to the
 * BloodpressureValue constructor.
 */
package at.ac.valvorix.commons.measurement.measurementhelpers;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Calendar;
import java.util.GregorianCalendar;

final class BloodpressureValueCreator implements Parcelable.Creator<MdcDevSpecProfileBp.BloodpressureValue> {
    @Override
    public MdcDevSpecProfileBp.BloodpressureValue createFromParcel(Parcel source) {
        // Indexes 0, 8 and 13 to 15 are never assigned, so they stay zero.
        byte[] array = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        long time = source.readLong();

        GregorianCalendar cal = new GregorianCalendar();
        cal.setTimeInMillis(time);

        // The year is split into century and remainder, e.g. 2024 gives 20 and 24, and the
        // zero-based Calendar month is shifted to 1 to 12. Milliseconds are dropped.
        array[1] = (byte) (cal.get(Calendar.YEAR) / 100);
        array[2] = (byte) (cal.get(Calendar.YEAR) - (100 * array[1]));
        array[3] = (byte) (cal.get(Calendar.MONTH) + 1);
        array[4] = (byte) (cal.get(Calendar.DAY_OF_MONTH));
        array[5] = (byte) (cal.get(Calendar.HOUR_OF_DAY));
        array[6] = (byte) (cal.get(Calendar.MINUTE));
        array[7] = (byte) (cal.get(Calendar.SECOND));

        // The four ints are narrowed to bytes, so only their low eight bits survive.
        array[9] = (byte) source.readInt();
        array[10] = (byte) source.readInt();
        array[11] = (byte) source.readInt();
        array[12] = (byte) source.readInt();

        return new MdcDevSpecProfileBp.BloodpressureValue(array);
    }

    @Override
    public MdcDevSpecProfileBp.BloodpressureValue[] newArray(int size) {
        return new MdcDevSpecProfileBp.BloodpressureValue[size];
    }
}
