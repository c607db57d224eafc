/*
 * Holds two int constants, both beginning with 0x7f01.
 */
package app.resources;

public final class AttrRes
{
    public static final int cycle_7 = 0x7f010001;
    public static final int shake = 0x7f010003;
}
