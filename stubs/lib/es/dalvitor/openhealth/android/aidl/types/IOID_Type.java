/*
 * Stand-in for the IEEE 11073-20601 manager stack, which no registry serves: only the members the
 * callers use, written from those callers.
 */
package es.dalvitor.openhealth.android.aidl.types;

public class IOID_Type {
    private final int type;

    public IOID_Type(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
