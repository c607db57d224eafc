/*
 * Stand-in for the IEEE 11073-20601 manager stack, which no registry serves: only the members the
 * callers use, written from those callers.
 */
package es.dalvitor.openhealth.android.aidl.types.measures;

import java.util.List;

/** A compound value, e.g. systolic, diastolic and mean pressure. */
public class IMeasureArray extends IMeasure {
    private final List<IMeasure> list;

    public IMeasureArray(int measureType, List<IMeasure> list) {
        super(measureType);
        this.list = list;
    }

    public List<IMeasure> getList() {
        return list;
    }
}
