/*
 * Holds a single int constant, 0x7f0e000e, which is 2131623950 in decimal.
 */
package app.resources;

public final class RawRes
{
    public static final int private_dsa = 0x7f0e000e;
}
