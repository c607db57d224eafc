/*
 * Rebuilds a PowerMgmtData from a Parcel by reading a nested X73PowerStatus parcelable and then a
 * battery voltage int. The read order must match the order in which PowerMgmtData writes itself.
 */
package at.ac.valvorix.commons.openhealth;

import android.os.Parcel;
import android.os.Parcelable;

import at.ac.valvorix.commons.openhealth.OpenHealthServiceLibReader.PowerMgmtData;
import at.ac.valvorix.commons.openhealth.OpenHealthServiceLibReader.X73PowerStatus;

final class PowerMgmtDataCreator implements Parcelable.Creator<PowerMgmtData> {
    /**
     * Class loader of PowerMgmtData, passed to readParcelable so the nested status type can be
     * resolved.
     */
    private final ClassLoader classLoader = PowerMgmtData.class.getClassLoader();

    @Override
    public PowerMgmtData createFromParcel(Parcel source) {
        X73PowerStatus blePwrSt = source.readParcelable(classLoader);
        int battVoltage = source.readInt();
        return new PowerMgmtData(blePwrSt, battVoltage);
    }

    @Override
    public PowerMgmtData[] newArray(int size) {
        return new PowerMgmtData[size];
    }
}
