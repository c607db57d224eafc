/*
 * Stand-in for the IEEE 11073-20601 manager stack, which no registry serves: only the members the
 * callers use, written from those callers.
 */
package es.dalvitor.openhealth.android.aidl.types.measures;

public class IValueMeasure extends IMeasure {
    private final double floatType;

    public IValueMeasure(int measureType, double floatType) {
        super(measureType);
        this.floatType = floatType;
    }

    public double getFloatType() {
        return floatType;
    }
}
