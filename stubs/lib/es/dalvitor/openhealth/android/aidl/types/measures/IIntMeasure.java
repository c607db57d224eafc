/*
 * Stand-in for the IEEE 11073-20601 manager stack, which no registry serves: only the members the
 * callers use, written from those callers.
 */
package es.dalvitor.openhealth.android.aidl.types.measures;

public class IIntMeasure extends IMeasure {
    private final int intType;

    public IIntMeasure(int measureType, int intType) {
        super(measureType);
        this.intType = intType;
    }

    public int getIntType() {
        return intType;
    }
}
