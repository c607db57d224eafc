/*
 * Stand-in for the IEEE 11073-20601 manager stack, which no registry serves: only the members the
 * callers use, written from those callers.
 */
package es.dalvitor.openhealth.android.aidl.types.measures;

/** One measured value of a report; the type is the attribute it came in (2448 date, 2636 numeric, ...). */
public class IMeasure {
    private final int measureType;

    public IMeasure(int measureType) {
        this.measureType = measureType;
    }

    public int getMeasureType() {
        return measureType;
    }
}
