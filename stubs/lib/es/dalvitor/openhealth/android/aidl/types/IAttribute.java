/*
 * Stand-in for the IEEE 11073-20601 manager stack, which no registry serves: only the members the
 * callers use, written from those callers.
 */
package es.dalvitor.openhealth.android.aidl.types;

/** An attribute of a measure report: its id, the id's name and its value. */
public class IAttribute {
    private final int attrId;
    private final String attrIdStr;
    private final Object attr;

    public IAttribute(int attrId, String attrIdStr, Object attr) {
        this.attrId = attrId;
        this.attrIdStr = attrIdStr;
        this.attr = attr;
    }

    public int getAttrId() {
        return attrId;
    }

    public String getAttrIdStr() {
        return attrIdStr;
    }

    public Object getAttr() {
        return attr;
    }
}
