/*
 * Holds a single int constant, 0x7f0c0000, which is 2131492864 in decimal.
 */
package app.resources;

public final class MipmapRes
{
    public static final int ic_launcher = 0x7f0c0000;
}
