/*
 * Stand-in for the IEEE 11073-20601 manager stack and its MDER coder, which no registry serves:
 * only the members the callers use, written from those callers.
 */
package ieee_11073.part_20601.asn1;

import org.bn.types.BitString;

public class PowerStatus {
    private final BitString value;

    public PowerStatus(BitString value) {
        this.value = value;
    }

    public BitString getValue() {
        return value;
    }
}
