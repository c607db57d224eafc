/*
 * Stand-in for the IEEE 11073-20601 manager stack and its MDER coder, which no registry serves:
 * only the members the callers use, written from those callers.
 */
package ieee_11073.part_20601.asn1;

/** A supported specialization: its type code and version. */
public class TypeVer {
    private final OID_Type type;
    private final int version;

    public TypeVer(OID_Type type, int version) {
        this.type = type;
        this.version = version;
    }

    public OID_Type getType() {
        return type;
    }

    public int getVersion() {
        return version;
    }
}
