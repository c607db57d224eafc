/*
 * Stand-in for the IEEE 11073-20601 manager stack and its MDER coder, which no registry serves:
 * only the members the callers use, written from those callers.
 */
package ieee_11073.part_20601.phd.dim;

/** An attribute of a DIM object: its id and decoded value. */
public class Attribute {
    private final int attributeId;
    private final Object attributeType;

    public Attribute(int attributeId, Object attributeType) {
        this.attributeId = attributeId;
        this.attributeType = attributeType;
    }

    public int getAttributeID() {
        return attributeId;
    }

    public Object getAttributeType() {
        return attributeType;
    }
}
