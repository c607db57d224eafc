/*
 * Stand-in for the IEEE 11073-20601 manager stack, which no registry serves: only the members the
 * callers use, written from those callers.
 */
package es.dalvitor.openhealth.android.aidl.types.measures;

import java.util.Date;

public class IDateMeasure extends IMeasure {
    private final Date timeStamp;

    public IDateMeasure(int measureType, Date timeStamp) {
        super(measureType);
        this.timeStamp = timeStamp;
    }

    public Date getTimeStamp() {
        return timeStamp;
    }
}
