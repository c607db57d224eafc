package app.resources;

/**
 * XML resource ID of type 0x0b, with entry index 0x0007.
 */
public final class XmlRes
{
    public static final int preferences = 0x7f0b0007;
}
