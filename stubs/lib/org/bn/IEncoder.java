/*
 * Stand-in for the IEEE 11073-20601 manager stack and its MDER coder, which no registry serves:
 * only the members the callers use, written from those callers.
 */
package org.bn;

import java.io.OutputStream;

public interface IEncoder {
    <T> void encode(T object, OutputStream out) throws Exception;
}
