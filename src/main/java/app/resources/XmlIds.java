/*
 * Holds a single compile-time integer identifier, 0x7f120006, for an XML entry.
 */
package app.resources;

@SuppressWarnings("ALL")
public final class XmlIds
{
    public static final int pref_application_config = 0x7f120006;
}
