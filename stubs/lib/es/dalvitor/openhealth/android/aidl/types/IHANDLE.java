/*
 * Stand-in for the IEEE 11073-20601 manager stack, which no registry serves: only the members the
 * callers use, written from those callers.
 */
package es.dalvitor.openhealth.android.aidl.types;

public class IHANDLE {
    private final int handle;

    public IHANDLE(int handle) {
        this.handle = handle;
    }

    public int getHandle() {
        return handle;
    }

    @Override
    public String toString() {
        return "IHANDLE[" + handle + "]";
    }
}
