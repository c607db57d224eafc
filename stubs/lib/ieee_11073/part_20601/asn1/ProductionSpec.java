/*
 * Stand-in for the IEEE 11073-20601 manager stack and its MDER coder, which no registry serves:
 * only the members the callers use, written from those callers.
 */
package ieee_11073.part_20601.asn1;

import java.util.List;

public class ProductionSpec {
    private final List<ProdSpecEntry> value;

    public ProductionSpec(List<ProdSpecEntry> value) {
        this.value = value;
    }

    public List<ProdSpecEntry> getValue() {
        return value;
    }
}
