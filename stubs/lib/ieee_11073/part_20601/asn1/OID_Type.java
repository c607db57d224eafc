/*
 * Stand-in for the IEEE 11073-20601 manager stack and its MDER coder, which no registry serves:
 * only the members the callers use, written from those callers.
 */
package ieee_11073.part_20601.asn1;

public class OID_Type {
    private final INT_U16 value;

    public OID_Type(INT_U16 value) {
        this.value = value;
    }

    public INT_U16 getValue() {
        return value;
    }
}
