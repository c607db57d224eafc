/*
 * Stand-in for the IEEE 11073-20601 manager stack and its MDER coder, which no registry serves:
 * only the members the callers use, written from those callers.
 */
package ieee_11073.part_20601.phd.dim;

import java.util.HashMap;
import java.util.Map;

/** A domain information model object: attributes by id. */
public class DIM {
    private final Map<Integer, Attribute> attributes = new HashMap<>();

    public void addAttribute(Attribute attribute) {
        attributes.put(attribute.getAttributeID(), attribute);
    }

    /** Null when the object does not hold the attribute. */
    public Attribute getAttribute(int id) {
        return attributes.get(id);
    }
}
