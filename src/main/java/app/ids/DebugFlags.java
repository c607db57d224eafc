/*
 * ENABLED is parsed from the literal "true" when the class loads, so it is always true.
 */
package app.ids;

public final class DebugFlags {

    public static final boolean ENABLED = Boolean.parseBoolean("true");

}
