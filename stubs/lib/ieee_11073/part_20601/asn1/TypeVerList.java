/*
 * Stand-in for the IEEE 11073-20601 manager stack and its MDER coder, which no registry serves:
 * only the members the callers use, written from those callers.
 */
package ieee_11073.part_20601.asn1;

import java.util.List;

public class TypeVerList {
    private final List<TypeVer> value;

    public TypeVerList(List<TypeVer> value) {
        this.value = value;
    }

    public List<TypeVer> getValue() {
        return value;
    }
}
