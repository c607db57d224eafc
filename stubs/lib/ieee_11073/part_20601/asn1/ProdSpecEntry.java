/*
 * Stand-in for the IEEE 11073-20601 manager stack and its MDER coder, which no registry serves:
 * only the members the callers use, written from those callers.
 */
package ieee_11073.part_20601.asn1;

/** One production specification entry: 1 serial number, 2 part number, and so on. */
public class ProdSpecEntry {
    private final int spec_type;
    private final PrivateOid component_id;
    private final byte[] prod_spec;

    public ProdSpecEntry(int spec_type, PrivateOid component_id, byte[] prod_spec) {
        this.spec_type = spec_type;
        this.component_id = component_id;
        this.prod_spec = prod_spec;
    }

    public int getSpec_type() {
        return spec_type;
    }

    public PrivateOid getComponent_id() {
        return component_id;
    }

    public byte[] getProd_spec() {
        return prod_spec;
    }
}
