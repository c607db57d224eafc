/*
 * Stand-in for the IEEE 11073-20601 manager stack, which no registry serves: only the members the
 * callers use, written from those callers.
 */
package es.dalvitor.openhealth.android.aidl.types;

/** A partition and code; the code is what readers switch on. */
public class ITYPE {
    private final int partition;
    private final IOID_Type code;

    public ITYPE(int partition, IOID_Type code) {
        this.partition = partition;
        this.code = code;
    }

    public int getPartition() {
        return partition;
    }

    public IOID_Type getCode() {
        return code;
    }
}
