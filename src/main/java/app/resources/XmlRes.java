package app.resources;

/**
 * Menu resource ID of type 0x0b, with entry index 0x0007 (the preferences screen's menu).
 */
public final class XmlRes
{
    public static final int preferences = 0x7f0b0007;
}
