/*
 * Stand-in for the IEEE 11073-20601 manager stack and its MDER coder, which no registry serves:
 * only the members the callers use, written from those callers.
 */
package ieee_11073.part_20601.phd.dim;

import java.util.ArrayList;
import java.util.Collection;

/** The medical device system object, with the handles of its numeric and enumeration objects. */
public class MDS extends DIM {
    private final Collection<Integer> numericHandlers = new ArrayList<>();
    private final Collection<Integer> enumerationHandlers = new ArrayList<>();

    public Collection<Integer> getNumericHandlers() {
        return numericHandlers;
    }

    public Collection<Integer> getEnumerationHandlers() {
        return enumerationHandlers;
    }
}
