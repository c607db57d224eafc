/*
 * Stand-in for the IEEE 11073-20601 manager stack and its MDER coder, which no registry serves:
 * only the members the callers use, written from those callers.
 */
package ieee_11073.part_20601.phd.dim;

public interface IMDS_Handler {

    /** Null until the agent's MDS attributes were received. */
    MDS getMDS();
}
